/*
 * Holds track logs waiting to go out as one JSON array in storage. addCache appends to it. A
 * main-looper task runs upload every UPLOAD_INTERVAL: it posts the whole list and, on a code-0
 * answer, drops that many entries from the front. Reads and writes are synchronized so that an
 * append cannot interleave with a removal.
 */
package com.smart.analytics.sdk.core.data

import android.os.Handler
import android.os.Looper
import com.google.gson.reflect.TypeToken
import com.smart.analytics.sdk.core.utils.GsonUtils
import com.smart.analytics.sdk.core.utils.LogUtils

/**
 * Keeps pending logs in DataStore and uploads them as one list on a fixed period.
 */
object CacheHelper {

    private const val TAG = "CacheHelper"
    private const val KEY_CACHE = "NT_ANALYTICS_CACHE_LOGS"
    /**
     * 30 * 1000 ms, so uploads come 30 seconds apart.
     */
    const val UPLOAD_INTERVAL = 30 * 1000L

    private val listType = object : TypeToken<MutableList<TrackLog>>() {}.type
    private var handler: Handler? = null
    private val uploadTask = object : Runnable {
        override fun run() {
            upload()
            // Reposts itself after each run, so the period goes on whether or not the upload
            // succeeded.
            handler?.postDelayed(this, UPLOAD_INTERVAL)
        }
    }

    @Synchronized
    fun getCacheLogs(): MutableList<TrackLog> {
        // A missing value, or one that parses to null, gives a new empty list.
        return GsonUtils.gson.fromJson(DataStoreUtil.getString(KEY_CACHE), listType) ?: mutableListOf()
    }

    @Synchronized
    fun addCache(trackLog: TrackLog) {
        DataStoreUtil.saveValue(KEY_CACHE, GsonUtils.gson.toJson(getCacheLogs().apply { add(trackLog) }))
    }

    /** Logs are only appended, so the ones sent are the first [count]. */
    @Synchronized
    private fun removeCache(count: Int) {
        // Keeps entries added while the request was out. For example, 3 logs sent and 2 added
        // meanwhile: drop(3) leaves those 2.
        DataStoreUtil.saveValue(KEY_CACHE, GsonUtils.gson.toJson(getCacheLogs().drop(count)))
    }

    private fun upload() {
        val logs = getCacheLogs()
        if (logs.isEmpty()) {
            return
        }
        LogUtils.d(TAG, "upload: size = ${logs.size}")
        RequestUtil.reportList(logs, object : CommonCallback<RespBody> {
            override fun success(t: RespBody?) {
                // On a refusal or a failure nothing is removed, so the same logs go again in the
                // next period.
                if (t?.code == 0) removeCache(logs.size) else LogUtils.e(TAG, "upload: code = ${t?.code}, msg = ${t?.msg}")
            }

            override fun fail(code: Int, msg: String?) {
                LogUtils.e(TAG, "upload: fail, code = $code, msg = $msg")
            }
        })
    }

    /**
     * Starting again replaces the running task, so there is only ever one.
     */
    fun startScheduledTask() {
        handler?.removeCallbacks(uploadTask)
        handler = Handler(Looper.getMainLooper()).apply { postDelayed(uploadTask, UPLOAD_INTERVAL) }
    }
}
