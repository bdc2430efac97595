/*
 * Builds and sends track logs. createTrackLog stamps an event with identity data from storage and
 * AnalyticsSdk. appTrack either caches a log for CacheHelper or posts it at once through
 * RequestUtil. initReport registers the device and keeps the zt that the server returns.
 */
package com.smart.analytics.sdk.core.data

import com.smart.analytics.sdk.core.AnalyticsSdk
import com.smart.analytics.sdk.core.deviceid.DeviceIDHelper
import com.smart.analytics.sdk.core.utils.CommUtil
import com.smart.analytics.sdk.core.utils.DeviceUtils
import com.smart.analytics.sdk.core.utils.LogUtils
import com.smart.analytics.sdk.core.utils.TimeUtils

object ReportHelper {

    private const val TAG = "ReportHelper"

    /**
     * Identity fields are read when the log is made. A cached log keeps the user, vip and zt of
     * this moment even if they change before upload.
     */
    fun createTrackLog(behavior: ReportBehavior, startTime: Long, endTime: Long): TrackLog {
        return TrackLog(
            behavior.event, behavior.label, behavior.value, startTime, endTime,
            DataStoreUtil.getString("NT_ANALYTICS_APPID"),
            AnalyticsSdk.getZt(),
            DataStoreUtil.getString("NT_ANALYTICS_USER_ID"),
            DataStoreUtil.getInt("NT_ANALYTICS_VIP"),
            DataStoreUtil.getString("NT_ANALYTICS_CHANNEL"),
            AnalyticsSdk.initConfig.sdkVersion
        )
    }

    /**
     * Nothing is sent before initSuc or without privacy consent. A null trackLog reports the
     * app-start event.
     */
    fun appTrack(trackLog: TrackLog?, cacheEnable: Boolean, callback: CommonCallback<String>?) {
        if (!AnalyticsSdk.isInit || !CommUtil.isPrivacyAgree()) {
            LogUtils.e(TAG, "appTrack: 未初始化或未同意隐私政策")
            // Code -1 tells the caller that nothing was sent or cached.
            callback?.fail(-1, "not initialized or no privacy consent")
            return
        }
        val time = TimeUtils.getAnalysisTime()
        // app_start gets this moment as both its start and its end.
        val log = trackLog ?: createTrackLog(ReportBehavior("app_start"), time, time)
        if (cacheEnable) {
            CacheHelper.addCache(log)
            // Here success only means stored. The outcome of the later upload never reaches this
            // callback.
            callback?.success("cached")
            return
        }
        RequestUtil.report(log, object : CommonCallback<RespBody> {
            override fun success(t: RespBody?) {
                // A null body or a non-zero code fails, with the body's code, or 1 when there is
                // no body.
                if (t?.code == 0) callback?.success(t.msg) else callback?.fail(t?.code ?: 1, t?.msg)
            }

            override fun fail(code: Int, msg: String?) {
                callback?.fail(code, msg)
            }
        })
    }

    /**
     * Registers the device with the server and keeps the zt and ztid that it gives.
     */
    fun initReport() {
        val params = mapOf(
            "zt" to DeviceIDHelper.getZt(),
            "oaid" to DeviceUtils.getOaid(),
            "android_id" to (AnalyticsSdk.deviceIdHelper.androidId() ?: "")
        )
        RequestUtil.registerDevice(params, object : CommonCallback<RespBody> {
            override fun success(t: RespBody?) {
                val zt = t?.data?.zt
                // A missing or blank zt counts as failure even with code 0, so stored ids are
                // never overwritten by an empty value.
                if (t?.code != 0 || zt.isNullOrBlank()) {
                    LogUtils.e(TAG, "initReport: 设备注册失败, code = ${t?.code}, msg = ${t?.msg}")
                    return
                }
                DataStoreUtil.saveValue("nt_device_zt_update", zt)
                DataStoreUtil.saveValue("nt_device_ztid", t.data.ztid ?: "")
                // Runs only after both values are saved.
                AnalyticsSdk.ztUpdate(zt)
            }

            override fun fail(code: Int, msg: String?) {
                LogUtils.e(TAG, "initReport: fail, code = $code, msg = $msg")
            }
        })
    }
}
