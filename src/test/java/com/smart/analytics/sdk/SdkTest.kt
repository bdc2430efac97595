/*
 * Shared base for Robolectric tests of the analytics SDK. Before each test it opens an
 * AnalyticsServer on a free loopback port and wipes state that would otherwise carry over inside
 * one JVM: the SDK's flags, the cached OAID, the OAID helper's certificate flag, the msa.oaid
 * property and the SDK's preference file. After each test it stops the server. Subclasses build an
 * SAInitConfig aimed at that server with config and start the SDK with start, which runs preInit
 * and then init. They read saved values with stored and wait on asynchronous work with waitFor or
 * a Result latch.
 */
package com.smart.analytics.sdk

import android.app.Application
import android.content.Context
import android.os.Looper
import com.smart.analytics.sdk.config.SAChannelConfig
import com.smart.analytics.sdk.config.SAInitConfig
import com.smart.analytics.sdk.core.AnalyticsSdk
import com.smart.analytics.sdk.core.data.CommonCallback
import com.smart.analytics.sdk.core.utils.DeviceUtils
import com.smart.analytics.sdk.deviceid.OAIDHelper
import com.smart.analytics.server.AnalyticsServer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Each test gets its own server stand-in and a fresh app; the SDK's per-process state is reset.
 */
@RunWith(RobolectricTestRunner::class)
abstract class SdkTest {

    /**
     * A new server is made for every test, and config reads its port, so config can only be called
     * after startServer has run.
     */
    lateinit var server: AnalyticsServer
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        // Port 0 lets the system pick a free port, which is read back later through server.port.
        server = AnalyticsServer(0, APP_ID, APP_KEY)
        resetSdk()
    }

    /**
     * isInit and hasPost are set through reflection, while isPreInit is assigned directly.
     */
    fun resetSdk() {
        setField(AnalyticsSdk, "isInit", false)
        setField(AnalyticsSdk, "hasPost", false)
        AnalyticsSdk.isPreInit = false
        DeviceUtils.oaid = null
        // Fetches the msaOAIDHelper held by OAIDHelper so its isInitCert flag can be cleared, so
        // that a certificate accepted in one test does not count in the next.
        val msaHelper = OAIDHelper.javaClass.getDeclaredField("msaOAIDHelper").apply { isAccessible = true }.get(OAIDHelper)
        setField(msaHelper, "isInitCert", false)
        // MdidSdkHelper reports an OAID only while this property is set, so a test has no OAID
        // unless it sets one.
        System.clearProperty("msa.oaid")
        // commit is synchronous, unlike apply, so the wipe is finished before the test body reads
        // any preferences.
        app.getSharedPreferences("nt_analytics_sdk", Context.MODE_PRIVATE).edit().clear().commit()
    }

    @After
    fun stopServer() = server.stop()

    /**
     * getDeclaredField looks only at the object's own class, so this cannot reach an inherited
     * field.
     */
    private fun setField(target: Any, name: String, value: Any) {
        target.javaClass.getDeclaredField(name).apply { isAccessible = true }.set(target, value)
    }

    /**
     * The defaults are the HUAWEI channel, user u1 and VIP 1, and tests use copy to change single
     * fields. Passing another appKey makes the server's sign check fail.
     */
    fun config(appKey: String = APP_KEY, enableOAID: Boolean = false) = SAInitConfig(
        APP_ID, appKey, SAChannelConfig.HUAWEI, userId = "u1", isVip = 1,
        baseUrl = "http://127.0.0.1:${server.port}", enableOAID = enableOAID
    )

    /**
     * preInit must come first, because init returns false without it, as StartTest checks.
     */
    fun start(config: SAInitConfig = config()): Boolean {
        AnalyticsSdk.preInit(app)
        return SmartAnalytics.init(config)
    }

    /**
     * Reads the raw preference map, so ints and booleans come back with their own types, for
     * example 1 and true, not as strings.
     */
    fun stored(key: String): Any? = app.getSharedPreferences("nt_analytics_sdk", Context.MODE_PRIVATE).all[key]

    /** Runs the main looper until the condition holds, for 10 seconds at most. */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            // Idling runs the callbacks posted to the main looper, and the sleep gives background
            // threads time to finish their network work between checks.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Records what a report's callback hears. */
    class Result : CommonCallback<String> {
        /**
         * The latch has a count of one, so the first success or fail releases await, and any later
         * call only overwrites text.
         */
        private val latch = CountDownLatch(1)
        /**
         * text is written on whichever thread calls back and read on the test thread.
         */
        @Volatile
        private var text = ""

        override fun success(t: String?) {
            text = "success"
            latch.countDown()
        }

        override fun fail(code: Int, msg: String?) {
            // The message is dropped and only the code is kept, for example fail:401 when the
            // server rejects the sign.
            text = "fail:$code"
            latch.countDown()
        }

        fun await(): String {
            assertTrue(latch.await(10, TimeUnit.SECONDS))
            return text
        }
    }

    companion object {
        /**
         * The server is built with these values, so the SDK's requests pass the appid and sign
         * checks only while config uses them too.
         */
        const val APP_ID = "app-1"
        const val APP_KEY = "key-1"
    }
}
