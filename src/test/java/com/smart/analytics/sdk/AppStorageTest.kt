/*
 * Checks that app-supplied storage and custom id callbacks take the place of the SDK's own. After
 * start, the app id and the zt data land in the app's map. The custom Android id is what the SDK's
 * helper returns.
 */
package com.smart.analytics.sdk

import com.smart.analytics.sdk.core.AnalyticsSdk
import com.smart.analytics.sdk.core.helper.IDataSaveHelper
import com.smart.analytics.sdk.core.helper.IDeviceIdHelper
import com.smart.analytics.sdk.core.utils.MD5Tool
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.util.concurrent.ConcurrentHashMap

class AppStorageTest : SdkTest() {

    @Test
    fun appStorageAndIdCallbacksAreUsed() {
        val values = ConcurrentHashMap<String, Any>()
        // Kept so that finally can put the SDK's storage back for the tests that follow.
        val sdkStorage = AnalyticsSdk.dataSaveHelper
        AnalyticsSdk.setDataSaveHelper(object : IDataSaveHelper {
            override fun getValue(key: String, defValue: Any) = values[key] ?: defValue
            override fun saveValue(key: String, value: Any) {
                values[key] = value
            }
            override fun remove(key: String) {
                values.remove(key)
            }
            override fun clearAll() = values.clear()
        })
        try {
            start(config().copy(customOaidCallback = { "custom-oaid" }, customAndroidIdCallback = { "custom-id" }))
            // Waits until registration has answered and its zt is saved in the app's map.
            waitFor { values["nt_device_zt_update"] != null }

            assertEquals(APP_ID, values["NT_ANALYTICS_APPID"])
            // The saved value is the MD5 of the custom OAID, which shows that the callback
            // supplied the id.
            assertEquals(MD5Tool.encode("custom-oaid"), values["nt_device_zt_save"])
            assertEquals("custom-id", AnalyticsSdk.deviceIdHelper.androidId())
            // stored must not see the app id, which went only to the app's map.
            assertNull(stored("NT_ANALYTICS_APPID"))
        } finally {
            AnalyticsSdk.setDataSaveHelper(sdkStorage)
            // An empty helper brings back both default id methods.
            AnalyticsSdk.setDeviceIdHelper(object : IDeviceIdHelper {})
        }
    }
}
