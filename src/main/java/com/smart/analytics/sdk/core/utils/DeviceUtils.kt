/*
 * Picks the OAID to send: the one kept in memory if it is usable, otherwise the device id
 * helper's, otherwise an empty string.
 */
package com.smart.analytics.sdk.core.utils

import com.smart.analytics.sdk.core.AnalyticsSdk
import com.smart.analytics.sdk.core.ext.isOAIDAvailable

object DeviceUtils {

    /** The OAID that SmartAnalytics.oaidUpdate kept in memory. */
    @JvmField
    @Volatile
    var oaid: String? = null

    fun getOaid(): String {
        return oaid.takeIf { it.isOAIDAvailable() } ?: AnalyticsSdk.deviceIdHelper.oaid() ?: ""
    }

    fun isOAIDAvailable(oaid: String?): Boolean = oaid.isOAIDAvailable()
}
