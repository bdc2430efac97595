/*
 * Checks the two third-party adapters. The BD convert adapter is not initialised until an OAID
 * arrives. It then runs exactly once, with the current activity and with callbacks that return the
 * OAID and the Android ID. The ThinkingData adapter is initialised once with the app id, channel,
 * config id, stored server zt and user. After that it follows each later login, logout and zt
 * change.
 */
package com.smart.analytics.sdk

import android.app.Activity
import android.app.Application
import android.provider.Settings
import com.smart.analytics.sdk.core.AnalyticsSdk
import com.smart.analytics.sdk.core.data.DataStoreUtil
import com.smart.analytics.sdk.core.thirdparty.adapter.IBDConvertAdapter
import com.smart.analytics.sdk.core.thirdparty.adapter.IThinkingDataAdapter
import com.smart.analytics.sdk.core.thirdparty.model.ZTTAConfig
import com.smart.analytics.sdk.core.thirdparty.model.ZtBDConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class ThirdPartyTest : SdkTest() {

    @Test
    fun bdConvertInitWaitsForOaidThenRunsOnce() {
        start()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        // The activity is built and set up so that one exists for the adapter's init to receive.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val calls = mutableListOf<Pair<Activity, ZtBDConfig>>()
        AnalyticsSdk.enableBDConvert(object : IBDConvertAdapter {
            override fun init(activity: Activity, config: ZtBDConfig) {
                calls.add(activity to config)
            }
        })
        // Enabling the adapter does nothing while no OAID is known, and resetSdk cleared any
        // cached one.
        assertTrue(calls.isEmpty())

        SmartAnalytics.oaidUpdate("oaid-123")
        // A second update with the same value must not call init again, since single fails if the
        // list holds two entries.
        SmartAnalytics.oaidUpdate("oaid-123")
        val (initActivity, config) = calls.single()
        assertEquals(activity, initActivity)
        assertEquals("oaid-123", config.oaidCallback())
        assertEquals("a1b2c3", config.androidIdCallback())
    }

    @Test
    fun thinkingDataFollowsInitUserAndZt() {
        // Nothing listens on port 1, so no server reply can replace the zt saved on the next line.
        start(config().copy(baseUrl = "http://127.0.0.1:1"))
        // This key holds the server zt, which init expects to receive as serverZt, zt-1.
        DataStoreUtil.saveValue("nt_device_zt_update", "zt-1")
        val calls = mutableListOf<String>()
        AnalyticsSdk.enableThinkingData(object : IThinkingDataAdapter {
            override fun init(
                app: Application, appId: String, channel: String, debug: Boolean,
                config: ZTTAConfig, serverZt: String, userId: String?
            ) {
                calls.add("init $appId $channel ${config.tdAppId} $serverZt $userId")
            }

            override fun login(userId: String) {
                calls.add("login $userId")
            }

            override fun logout() {
                calls.add("logout")
            }

            override fun setDistinctId(zt: String) {
                calls.add("distinct $zt")
            }
        }, ZTTAConfig("td-1"))
        AnalyticsSdk.setUserId("u2")
        // The expected list holds only one "login u2", so repeating the same user adds no second
        // login.
        AnalyticsSdk.setUserId("u2")
        AnalyticsSdk.onLogin("u3", 1)
        // clearUserId and onLogout each produce a logout, which is why the list holds two.
        AnalyticsSdk.clearUserId()
        AnalyticsSdk.onLogout()
        AnalyticsSdk.ztUpdate("zt-9")

        assertEquals(
            listOf("init $APP_ID HUAWEI td-1 zt-1 u1", "login u2", "login u3", "logout", "logout", "distinct zt-9"),
            calls
        )
    }
}
