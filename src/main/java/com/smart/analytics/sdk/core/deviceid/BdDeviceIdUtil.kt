/*
 * Reads one string from a private preference file and never writes it. A missing key, or a null
 * from the platform, gives an empty string.
 */
package com.smart.analytics.sdk.core.deviceid

import android.content.Context

/**
 * Reads the device id that an earlier version of the SDK left on the device; it never makes one.
 */
object BdDeviceIdUtil {

    private const val SP_NAME = "bd_device_id"
    private const val KEY_DEVICE_ID = "device_id"

    fun getDeviceId(context: Context): String {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getString(KEY_DEVICE_ID, "") ?: ""
    }
}
