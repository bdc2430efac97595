/*
 * Chains itself in front of the default uncaught exception handler. A crash becomes an app_crash
 * track log in CacheHelper's pending list, which the next scheduled upload sends. The crash then
 * goes on to the old handler, so normal crash handling still happens.
 */
package com.smart.analytics.sdk.core.config

import android.util.Log
import com.smart.analytics.sdk.core.data.CacheHelper
import com.smart.analytics.sdk.core.data.ReportBehavior
import com.smart.analytics.sdk.core.data.ReportHelper
import com.smart.analytics.sdk.core.utils.CommUtil
import com.smart.analytics.sdk.core.utils.LogUtils
import com.smart.analytics.sdk.core.utils.TimeUtils

/**
 * Puts an uncaught exception into the cache as a crash event, then hands it to the handler that
 * was there before.
 */
object CrashHandler : Thread.UncaughtExceptionHandler {

    private const val TAG = "CrashHandler"
    private var previous: Thread.UncaughtExceptionHandler? = null

    fun register() {
        val current = Thread.getDefaultUncaughtExceptionHandler()
        // Stops a second register from storing this object as previous, which would make
        // uncaughtException call itself without end.
        if (current !== this) {
            previous = current
            Thread.setDefaultUncaughtExceptionHandler(this)
        }
    }

    override fun uncaughtException(t: Thread, e: Throwable) {
        // Recording is wrapped so that a failure here can never keep the crash from reaching the
        // previous handler.
        try {
            if (CommUtil.isPrivacyAgree()) {
                val time = TimeUtils.getAnalysisTime()
                // label is the exception's toString, value is the full stack trace, and start and
                // end are the same moment.
                val behavior = ReportBehavior("app_crash", e.toString(), Log.getStackTraceString(e))
                CacheHelper.addCache(ReportHelper.createTrackLog(behavior, time, time))
            }
        } catch (ex: Throwable) {
            LogUtils.e(TAG, "uncaughtException: 崩溃记录失败", ex)
        }
        previous?.uncaughtException(t, e)
    }
}
