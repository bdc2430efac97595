/*
 * Tracks the activity on top by registering lifecycle callbacks on AnalyticsSdk.app. Only resume
 * does anything. The reference is weak, so the SDK never keeps a finished activity alive.
 */
package com.smart.analytics.sdk.core.config

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.smart.analytics.sdk.core.AnalyticsSdk
import java.lang.ref.WeakReference

/**
 * Keeps the activity that was resumed last.
 */
object Lifecycle {

    /**
     * Null until the first resume. get() may also return null once the activity is collected. A
     * paused or destroyed activity stays here until another one resumes.
     */
    var mActivity: WeakReference<Activity>? = null

    /**
     * Needs AnalyticsSdk.app, so it must run after preInit. Every call adds one more callback.
     */
    fun registerActivityLifecycle() {
        AnalyticsSdk.app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                mActivity = WeakReference(activity)
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }
}
