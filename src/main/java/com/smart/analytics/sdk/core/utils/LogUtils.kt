/*
 * Debug logs print only when the host app is debuggable; error logs always print.
 */
package com.smart.analytics.sdk.core.utils

import android.content.pm.ApplicationInfo
import android.util.Log
import com.smart.analytics.sdk.core.AnalyticsSdk

object LogUtils {

    /** The host app's debuggable flag; false before preInit. */
    fun isDebug(): Boolean {
        // Any exception while reading the flag counts as not debuggable.
        return runCatching { AnalyticsSdk.app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0 }
            .getOrDefault(false)
    }

    fun d(tag: String, msg: String) {
        if (isDebug()) Log.d(tag, msg)
    }

    fun e(tag: String, msg: String, tr: Throwable? = null) {
        Log.e(tag, msg, tr)
    }
}
