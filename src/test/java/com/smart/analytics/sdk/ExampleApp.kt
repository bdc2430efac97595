/*
 * Runs the SDK the way a host app would. It calls preInit and then init against a server address.
 * It sends one event at once and caches another, then waits for the server's zt. Finally it moves
 * the clock on by one upload period, so the scheduled upload empties the cache.
 */
package com.smart.analytics.sdk

import android.os.Looper
import com.smart.analytics.sdk.config.SAChannelConfig
import com.smart.analytics.sdk.config.SAInitConfig
import com.smart.analytics.sdk.core.AnalyticsSdk
import com.smart.analytics.sdk.core.data.CacheHelper
import com.smart.analytics.sdk.core.data.CommonCallback
import com.smart.analytics.sdk.core.data.ReportBehavior
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The example: what an app does with the SDK, with Robolectric as the app's host. Not part of the
 * test run: start the server stand-in first, then run it with the README's command.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleApp {

    /**
     * With Robolectric's paused main looper, posted SDK work runs only when this looper is idled.
     */
    private val mainLooper = shadowOf(Looper.getMainLooper())

    private fun printResult(name: String) = object : CommonCallback<String> {
        override fun success(t: String?) = println("$name: success $t")
        override fun fail(code: Int, msg: String?) = println("$name: fail $code $msg")
    }

    /** Lets the app's main thread run until the condition holds, 10 seconds at most. */
    private fun runMainThreadUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // Idling runs work posted to the main thread; the sleep gives other threads time to
        // answer.
        while (!condition() && System.currentTimeMillis() < end) {
            mainLooper.idle()
            Thread.sleep(50)
        }
    }

    @Test
    fun run() {
        // The analytics.server system property can override the address.
        val server = System.getProperty("analytics.server", "http://127.0.0.1:8765")
        // preInit must come first, because init and every call after it need the app.
        AnalyticsSdk.preInit(RuntimeEnvironment.getApplication())
        val started = SmartAnalytics.init(
            SAInitConfig("demo-app", "demo-key", SAChannelConfig.HUAWEI, userId = "demo-user", baseUrl = server)
        )
        println("init: $started")

        AnalyticsSdk.appTrackCus(ReportBehavior("example_open", "home"), cacheEnable = false, callback = printResult("event sent at once"))
        // Left at its default, cacheEnable keeps this event for the next upload, as the label
        // says.
        AnalyticsSdk.appTrackCus(ReportBehavior("example_click", "button"), callback = printResult("event cached"))
        var zt: String? = null
        // The zt arrives later through the callback, so the loop below waits for it.
        AnalyticsSdk.getZt { zt = it }
        runMainThreadUntil { zt != null }
        println("server zt: $zt")

        // An app that stays open reaches the next scheduled upload, which sends the cached event.
        mainLooper.idleFor(Duration.ofMillis(CacheHelper.UPLOAD_INTERVAL))
        // The upload's answer comes back asynchronously. The loop keeps idling until removeCache
        // has emptied the list, or 10 seconds pass.
        runMainThreadUntil { CacheHelper.getCacheLogs().isEmpty() }
        println("cached events left: ${CacheHelper.getCacheLogs().size}")
    }
}
