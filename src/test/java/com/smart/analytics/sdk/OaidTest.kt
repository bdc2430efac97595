/*
 * Tests the OAID path. It covers prefetch storing the device's OAID and support flag, and the
 * certificate fetched from the server or read from the app's asset. It also covers the cases that
 * count as unsupported, and the filter on the Android id.
 */
package com.smart.analytics.sdk

import android.app.Application
import android.content.res.AssetManager
import android.content.res.Resources
import android.provider.Settings
import com.smart.analytics.sdk.core.AnalyticsSdk
import com.smart.analytics.sdk.deviceid.DeviceIDUtil
import com.smart.analytics.sdk.deviceid.OAIDHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

class OaidTest : SdkTest() {

    /** An app that ships no certificate asset. */
    class NoAssetApp : Application() {
        /**
         * The system assets hold no app asset, so the local certificate lookup finds nothing.
         */
        override fun getAssets(): AssetManager = Resources.getSystem().assets
    }

    private fun supportFlag() = stored("NT_ANALYTICS_DEVICE_SUPPORT_OAID_NEW")

    @Test
    fun prefetchStoresDeviceOaidAndKeepsCertificate() {
        // Sets the OAID the device gives in this test.
        System.setProperty("msa.oaid", "oaid-123")
        start(config(enableOAID = true))
        waitFor { OAIDHelper.hasGetOAID() }

        assertEquals("oaid-123", OAIDHelper.getFinalOAID())
        assertEquals(true, supportFlag())
        // The fetched certificate is stored together with an expiry time later than now.
        assertTrue((stored("sp_key_oaid_pem_content") as String).startsWith("-----BEGIN CERTIFICATE-----"))
        assertTrue(stored("sp_key_oaid_pem_time") as Long > System.currentTimeMillis())

        // A second prefetch while a valid certificate is stored does not fetch again, so the
        // server counts one request.
        OAIDHelper.prefetch()
        Thread.sleep(300)
        assertEquals(1, server.requests["/oaid/pem"])
    }

    @Test
    fun certificateAndSupportBranches() {
        // No OAID on the device: stored as not supporting, which counts as having the result.
        start(config(enableOAID = true))
        waitFor { supportFlag() == false }
        assertTrue(OAIDHelper.hasGetOAID())

        // No certificate from the server: without useLocalPemContent the device is not supported.
        resetSdk()
        System.setProperty("msa.oaid", "oaid-123")
        // A wrong appKey makes the certificate request fail, so no certificate arrives.
        start(config(appKey = "wrong-key", enableOAID = true))
        waitFor { supportFlag() == false }

        // With useLocalPemContent the app's asset certificate is used.
        resetSdk()
        System.setProperty("msa.oaid", "oaid-123")
        start(config(appKey = "wrong-key", enableOAID = true).copy(useLocalPemContent = true))
        waitFor { OAIDHelper.getOAID() == "oaid-123" }
        // The asset certificate is used but not stored, unlike a fetched one.
        assertNull(stored("sp_key_oaid_pem_content"))
    }

    @Test
    @Config(application = NoAssetApp::class)
    fun missingAssetMeansNoOaid() {
        System.setProperty("msa.oaid", "oaid-123")
        start(config(appKey = "wrong-key", enableOAID = true).copy(useLocalPemContent = true))
        waitFor { supportFlag() == false }
        assertFalse(OAIDHelper.isSupportOAID())
    }

    @Test
    fun androidIdNeverStoresEmptyOrKnownBadId() {
        AnalyticsSdk.preInit(app)
        // With no ANDROID_ID set, the result is empty.
        assertEquals("", DeviceIDUtil.getAndroidID())
        // A value the code rejects also gives an empty result and is not stored.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
        assertEquals("", DeviceIDUtil.getAndroidID())
        assertNull(stored("NT_ANALYTICS_ANDROID_ID"))

        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        // A usable id is returned and stored under NT_ANALYTICS_ANDROID_ID.
        assertEquals("a1b2c3", DeviceIDUtil.getAndroidID())
        assertEquals("a1b2c3", stored("NT_ANALYTICS_ANDROID_ID"))
    }
}
