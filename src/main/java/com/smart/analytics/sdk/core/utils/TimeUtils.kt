/*
 * The single clock for event times: wall time in milliseconds since the epoch.
 */
package com.smart.analytics.sdk.core.utils

object TimeUtils {
    /** 当前时间，毫秒 */
    fun getAnalysisTime(): Long = System.currentTimeMillis()
}
