/*
 * Checks start-up. A successful init saves the app id, key, user, VIP level, channel and privacy
 * consent to the SDK's preferences, then fetches the remote config from the server. Without
 * preInit, or with a blank id or key, init fails and nothing is saved.
 */
package com.smart.analytics.sdk

import com.smart.analytics.sdk.config.SAChannelConfig
import com.smart.analytics.sdk.config.SAInitConfig
import com.smart.analytics.sdk.core.AnalyticsSdk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : SdkTest() {

    @Test
    fun initStoresConfigAndFetchesRemoteConfig() {
        // With channel OTHER, the customChannel value is what gets stored as the channel.
        assertTrue(start(config().copy(channel = SAChannelConfig.OTHER, customChannel = "store-x")))

        assertTrue(AnalyticsSdk.isInit)
        assertEquals(APP_ID, stored("NT_ANALYTICS_APPID"))
        assertEquals(APP_KEY, stored("NT_ANALYTICS_APPKEY"))
        assertEquals("u1", stored("NT_ANALYTICS_USER_ID"))
        assertEquals(1, stored("NT_ANALYTICS_VIP"))
        assertEquals("store-x", stored("NT_ANALYTICS_CHANNEL"))
        assertEquals(true, stored("privacy_agree"))
        // The config fetch is asynchronous, so the test waits for it before reading. The server's
        // reply carries its appid, which the saved JSON must contain.
        waitFor { stored("NT_ANALYTICS_SDK_CONFIG") != null }
        assertTrue((stored("NT_ANALYTICS_SDK_CONFIG") as String).contains("\"appid\":\"$APP_ID\""))
    }

    @Test
    fun initRefusesWithoutPreInitOrIds() {
        // This runs before preInit, so it must fail even though the config is valid.
        assertFalse(SmartAnalytics.init(config()))
        AnalyticsSdk.preInit(app)
        assertFalse(SmartAnalytics.init(SAInitConfig("", APP_KEY, SAChannelConfig.HUAWEI)))
        // A key made only of a space counts as missing, just like an empty one.
        assertFalse(SmartAnalytics.init(SAInitConfig(APP_ID, " ", SAChannelConfig.HUAWEI)))

        assertFalse(AnalyticsSdk.isInit)
        assertNull(stored("NT_ANALYTICS_APPID"))
        assertNull(stored("privacy_agree"))
    }
}
