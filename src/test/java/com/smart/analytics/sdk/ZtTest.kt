/*
 * Checks how the device id, zt, is obtained. It comes from the server after start. It is empty
 * before consent, and the callback gets an empty value when the server cannot be reached.
 * Otherwise DeviceIDHelper.getZt falls back through stored and device values in a fixed order, and
 * each step of ztLookupOrder removes the saved zt so the next source is read.
 */
package com.smart.analytics.sdk

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.provider.Settings
import com.smart.analytics.sdk.core.AnalyticsSdk
import com.smart.analytics.sdk.core.data.DataStoreUtil
import com.smart.analytics.sdk.core.deviceid.DeviceIDHelper
import com.smart.analytics.sdk.core.utils.MD5Tool
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class ZtTest : SdkTest() {

    @Test
    fun serverZtReachesCallbackAndGetters() {
        start()
        var heard: String? = null
        // The callback form answers asynchronously, after the server has registered the device.
        AnalyticsSdk.getZt { heard = it }
        waitFor { heard != null }

        assertEquals(heard, AnalyticsSdk.getServerZt())
        assertEquals(heard, AnalyticsSdk.getZt())
        // The server numbers registered devices from 1, so the first device of a fresh server gets
        // ztid 1.
        assertEquals("1", AnalyticsSdk.getZtId())
    }

    @Test
    fun noIdBeforeConsent() {
        // Only preInit runs here. The privacy consent that init stores is missing, so the stored
        // ids are withheld and both getters return empty strings.
        AnalyticsSdk.preInit(app)
        DataStoreUtil.saveValue("nt_device_zt_update", "server-zt")
        DataStoreUtil.saveValue("nt_device_ztid", "7")

        assertEquals("", AnalyticsSdk.getZt())
        assertEquals("", AnalyticsSdk.getZtId())
    }

    @Test
    fun offlineCallbackFallsBackAfterThreeSeconds() {
        // With no active network and an unreachable base URL, only the timeout can answer the
        // callback.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        start(config().copy(baseUrl = "http://127.0.0.1:1"))
        var heard: String? = null
        AnalyticsSdk.getZt { heard = it }

        // The looper clock is advanced without real waiting. At 2.9 seconds nothing has been
        // heard, and at 3.0 seconds the callback gets an empty zt.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900))
        assertNull(heard)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals("", heard)
    }

    @Test
    fun ztLookupOrder() {
        AnalyticsSdk.preInit(app)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        DataStoreUtil.saveValue("NT_ANALYTICS_DEVICE_OAID", "oaid-1")
        // A stored OAID comes ahead of the Android ID. The zt is the OAID's MD5, and it is also
        // saved under nt_device_zt_save.
        assertEquals(MD5Tool.encode("oaid-1"), DeviceIDHelper.getZt())
        assertEquals(MD5Tool.encode("oaid-1"), DataStoreUtil.getString("nt_device_zt_save"))

        DataStoreUtil.remove("nt_device_zt_save")
        DataStoreUtil.remove("NT_ANALYTICS_DEVICE_OAID")
        // With the saved zt and the OAID removed, the MD5 of the Android ID comes next.
        assertEquals(MD5Tool.encode("a1b2c3"), DeviceIDHelper.getZt())

        DataStoreUtil.remove("nt_device_zt_save")
        DataStoreUtil.remove("NT_ANALYTICS_ANDROID_ID")
        // With no Android ID stored or in settings, a random id is made. A second call returns the
        // same value, so the random id is saved.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, null)
        val random = DeviceIDHelper.getZt()
        assertEquals(random, DeviceIDHelper.getZt())

        DataStoreUtil.remove("nt_device_zt_save")
        // A device_id in the bd_device_id preferences is returned once the saved zt is gone.
        app.getSharedPreferences("bd_device_id", Context.MODE_PRIVATE).edit().putString("device_id", "legacy").commit()
        assertEquals("legacy", DeviceIDHelper.getZt())
        // NT_ANALYTICS_DEVICE_ID is then preferred over the bd_device_id value, and a server zt is
        // preferred over everything.
        DataStoreUtil.saveValue("NT_ANALYTICS_DEVICE_ID", "stored-id")
        assertEquals("stored-id", DeviceIDHelper.getZt())
        DataStoreUtil.saveValue("nt_device_zt_update", "server-zt")
        assertEquals("server-zt", DeviceIDHelper.getZt())
    }
}
