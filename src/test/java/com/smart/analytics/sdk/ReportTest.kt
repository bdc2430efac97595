/*
 * Tests the report paths against the test server. The cases are an immediate report, cached events
 * sent as one list, refusal before init or with a wrong key, a crash recorded and uploaded later,
 * and the exact text that the sign covers.
 */
package com.smart.analytics.sdk

import android.os.Looper
import com.smart.analytics.sdk.core.AnalyticsSdk
import com.smart.analytics.sdk.core.data.CacheHelper
import com.smart.analytics.sdk.core.data.DataStoreUtil
import com.smart.analytics.sdk.core.data.ReportBehavior
import com.smart.analytics.sdk.core.data.net.OkHttpUtils
import com.smart.analytics.sdk.core.utils.MD5Tool
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class ReportTest : SdkTest() {

    private fun runUploadTask() {
        // Moves the paused main looper on by one upload period, so the scheduled task runs once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CacheHelper.UPLOAD_INTERVAL))
    }

    @Test
    fun eventSentAtOnceReachesServerSigned() {
        start()
        val result = Result()
        // cacheEnable = false makes the call post at once, so the result is the server's answer.
        AnalyticsSdk.appTrackCus(ReportBehavior("pay", "vip", "30"), cacheEnable = false, callback = result)

        assertEquals("success", result.await())
        val log = server.reports.single()
        assertEquals("pay", log["event"].asString)
        assertEquals("u1", log["userId"].asString)
        // zt is set in the log from AnalyticsSdk.getZt when the log is created.
        assertTrue(log["zt"].asString.isNotBlank())
    }

    @Test
    fun cachedEventsUploadAsOneList() {
        start()
        AnalyticsSdk.appTrackCus(ReportBehavior("open_page", "home"))
        // appTrack() with no log adds an app_start event. Two logs now wait and none has been sent
        // yet.
        AnalyticsSdk.appTrack()
        assertEquals(2, CacheHelper.getCacheLogs().size)
        assertTrue(server.reports.isEmpty())

        runUploadTask()
        waitFor { CacheHelper.getCacheLogs().isEmpty() }
        // One list request carried both logs, in the order they were added.
        assertEquals(listOf(2), server.lists)
        assertEquals(listOf("open_page", "app_start"), server.reports.map { it["event"].asString })
    }

    @Test
    fun reportFailsBeforeInitOrWithWrongKey() {
        AnalyticsSdk.preInit(app)
        val beforeInit = Result()
        AnalyticsSdk.appTrack(null, false, beforeInit)
        assertEquals("fail:-1", beforeInit.await())

        // With a wrong key the server refuses with 401, which is passed through as the fail code,
        // and no report is accepted.
        start(config(appKey = "wrong-key"))
        val wrongKey = Result()
        AnalyticsSdk.appTrack(null, false, wrongKey)
        assertEquals("fail:401", wrongKey.await())
        assertTrue(server.reports.isEmpty())
    }

    @Test
    fun crashIsCachedAndSentByNextUpload() {
        start()
        // Calls the handler that start installed, just as a crash on this thread would.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        assertEquals("app_crash", CacheHelper.getCacheLogs().single().event)

        runUploadTask()
        waitFor { server.reports.isNotEmpty() }
        // The label is the exception's toString: class name, then the message.
        assertEquals("java.lang.IllegalStateException: boom", server.reports.single()["label"].asString)
    }

    @Test
    fun signCoversSortedNonEmptyPairsWithAppKey() {
        AnalyticsSdk.preInit(app)
        DataStoreUtil.saveValue("NT_ANALYTICS_APPID", "A")
        DataStoreUtil.saveValue("NT_ANALYTICS_APPKEY", "K")
        // The Kotlin literal holds x\\y, two backslashes, and the sign drops both. The param appid
        // "other" gives way to the stored "A", and the empty value is left out.
        val headers = OkHttpUtils.createHeaders(mapOf("a" to 1, "a.b" to "x\\\\y", "empty" to "", "appid" to "other"))
        val timeStamp = headers["timeStamp"]

        assertEquals("A", headers["appid"])
        // app_key goes into the signed text but is never sent as a header.
        assertNull(headers["app_key"])
        // Pairs sort as whole "key=value" text ('.' before '='), the app's id and key win over
        // params, empty values are left out and backslashes dropped.
        assertEquals(MD5Tool.encode("a.b=xy&a=1&app_key=K&appid=A&timeStamp=$timeStamp"), headers["sign"])
        // Pins encode to the known digest of "a".
        assertEquals("0cc175b9c0f1b6a831c399e269772661", MD5Tool.encode("a"))
    }
}
