/*
 * Supplies the device's Android ID. The first usable value read from secure settings is cached in
 * DataStoreUtil, and an empty string is returned when no usable value exists or an exception
 * occurs.
 */
package com.smart.analytics.sdk.deviceid

import android.annotation.SuppressLint
import android.provider.Settings
import android.text.TextUtils
import com.smart.analytics.sdk.core.AnalyticsSdk
import com.smart.analytics.sdk.core.data.DataStoreUtil
import com.smart.analytics.sdk.core.ext.isOAIDAvailable
import com.smart.analytics.sdk.core.utils.LogUtils

internal object DeviceIDUtil {

    private const val TAG = "DeviceUtil"

    //获取androidid
    @SuppressLint("HardwareIds")
    fun getAndroidID(): String? {
        LogUtils.d(TAG, "getAndroidID: 获取androidid")
        return try {
            // The cached value wins, so secure settings are read only while the cache is empty. An
            // unusable result is stored only in the local variable, never in DataStoreUtil, so the
            // next call reads secure settings again.
            var ssaid: String? = DataStoreUtil.getString("NT_ANALYTICS_ANDROID_ID")
            if (TextUtils.isEmpty(ssaid)) {
                ssaid = Settings.Secure.getString(AnalyticsSdk.app.contentResolver, Settings.Secure.ANDROID_ID)
                // Null and this one fixed value are both treated as having no ID.
                if (ssaid == null || "9774d56d682e549c" == ssaid) {
                    ssaid = ""
                } else {
                    DataStoreUtil.saveValue("NT_ANALYTICS_ANDROID_ID", ssaid)
                }
            }
            // Even a cached value is returned only when it passes the same isOAIDAvailable check
            // used for OAIDs; otherwise the caller gets an empty string.
            if (ssaid.isOAIDAvailable()) ssaid else ""
        } catch (e: Exception) {
            LogUtils.e(TAG, "getAndroidID: Exception", e)
            ""
        }
    }

}
