/*
 * Obtains the device OAID through MsaOAIDHelper, which needs a certificate, and persists the
 * outcome in DataStoreUtil. prefetch starts an OAIDCountDownTimer and then either reuses a stored,
 * unexpired certificate or requests one through RequestUtil before asking MsaOAIDHelper for ids.
 * Results come back through the IDeviceIdsGetter callbacks implemented here: onOAIDValid stores
 * the OAID and a support flag, notifies SmartAnalytics and cancels the timer. If no callback
 * arrives, the timer pushes getFinalOAID instead.
 */
package com.smart.analytics.sdk.deviceid

import android.os.CountDownTimer
import com.smart.analytics.sdk.SmartAnalytics
import com.smart.analytics.sdk.core.AnalyticsSdk
import com.smart.analytics.sdk.core.data.CommonCallback
import com.smart.analytics.sdk.core.data.DataStoreUtil
import com.smart.analytics.sdk.core.data.RequestUtil
import com.smart.analytics.sdk.core.data.RespBody
import com.smart.analytics.sdk.core.ext.isOAIDAvailable
import com.smart.analytics.sdk.core.utils.DeviceUtils
import com.smart.analytics.sdk.core.utils.LogUtils
import com.smart.analytics.sdk.core.utils.TimeUtils
import com.smart.analytics.sdk.deviceid.msaoaid.IDeviceIdsGetter
import com.smart.analytics.sdk.deviceid.msaoaid.MsaOAIDHelper

object OAIDHelper : IDeviceIdsGetter {
    private const val TAG = "OAIDHelper"

    /**
     * Set by startCountDown and cancelled by onOAIDValid once an OAID result arrives.
     */
    var countDownTimer: CountDownTimer? = null
    /**
     * OAIDCountDownTimer reads these: 6000 ms in total, ticking every 1000 ms.
     */
    internal const val TIME_IN_FUTURE = 6 * 1000L
    internal const val TIME_INTERVAL = 1000L
    private val msaOAIDHelper = MsaOAIDHelper(this)

    private fun getOAIDPem() {
        LogUtils.d(TAG, "getOAIDPem: 获取oaid在线证书")
        val pemContent = DataStoreUtil.getString("sp_key_oaid_pem_content")
        val pemTime = DataStoreUtil.getLong("sp_key_oaid_pem_time")
        LogUtils.d(TAG, "getOAIDPem: pemTime = $pemTime, pemContent = $pemContent")
        //启动倒计时,防止无法获取oaid
        startCountDown()
        // A fetch is needed when no certificate is stored or its expiry is earlier than
        // TimeUtils.getAnalysisTime(); an expiry of 1000 against a current time of 1001 triggers a
        // request.
        if (pemContent.isBlank() || pemTime < TimeUtils.getAnalysisTime()) {
            LogUtils.d(TAG, "getOAIDPem: 不存在证书或证书已过期")
            RequestUtil.getOAIDPem(object : CommonCallback<RespBody> {
                override fun success(respBody: RespBody?) {
                    val pem = respBody?.data?.secret_key
                    val time = respBody?.data?.exp_time ?: 0L
                    // The response is accepted only with a key and an expiry not yet passed; a
                    // missing exp_time becomes 0 and so is rejected.
                    if (pem != null && TimeUtils.getAnalysisTime() <= time) {
                        DataStoreUtil.saveValue("sp_key_oaid_pem_content", pem)
                        DataStoreUtil.saveValue("sp_key_oaid_pem_time", time)
                        msaOAIDHelper.getDeviceIds(AnalyticsSdk.app)
                    } else {
                        // Without a valid certificate, useLocalPemContent decides between trying
                        // the bundled asset certificate and reporting an empty OAID, which records
                        // the device as not supporting OAID.
                        if (SmartAnalytics.initConfig.useLocalPemContent) {
                            msaOAIDHelper.getDeviceIds(AnalyticsSdk.app)
                        } else {
                            onOAIDValid("")
                        }
                        LogUtils.e(TAG, "getOAIDPem: OAID证书获取失败")
                    }
                }

                override fun fail(code: Int, msg: String?) {
                    LogUtils.e(TAG, "getOAIDPem: fail, code = $code, msg = $msg")
                    if (SmartAnalytics.initConfig.useLocalPemContent) {
                        msaOAIDHelper.getDeviceIds(AnalyticsSdk.app)
                    } else {
                        onOAIDValid("")
                    }
                }
            })
        } else {
            LogUtils.d(TAG, "getOAIDPem: 本地有证书，并且证书在有效期内")
            msaOAIDHelper.getDeviceIds(AnalyticsSdk.app)
        }
    }

    private fun startCountDown() {
        LogUtils.d(TAG, "startCountDown: 开始倒计时")
        countDownTimer = OAIDCountDownTimer().start()
    }

    fun prefetch() {
        LogUtils.d(TAG, "prefetch: oaid预取")
        getOAIDPem()
    }

    /**
     * An unusable value, including the empty string used on failure, marks the device unsupported
     * but still reaches oaidUpdate. Cancelling the timer afterwards stops its fallback push.
     */
    override fun onOAIDValid(oaid: String) {
        LogUtils.d(TAG, "onOAIDValid: oaid = $oaid")

        if (oaid.isOAIDAvailable()) {
            DataStoreUtil.saveValue("NT_ANALYTICS_DEVICE_OAID", oaid)
            DataStoreUtil.saveValue("NT_ANALYTICS_DEVICE_SUPPORT_OAID_NEW", true)
        } else {
            LogUtils.e(TAG, "onOAIDValid: 不支持oaid")
            DataStoreUtil.saveValue("NT_ANALYTICS_DEVICE_SUPPORT_OAID_NEW", false)
        }
        SmartAnalytics.oaidUpdate(oaid)
        countDownTimer?.cancel()
    }

    /**
     * Unusable AAIDs are dropped and any previously stored AAID is kept.
     */
    override fun onAAIDValid(aaid: String) {
        LogUtils.d(TAG, "onAAIDValid: aaid = $aaid")
        if (aaid.isOAIDAvailable()) {
            DataStoreUtil.saveValue("NT_ANALYTICS_DEVICE_AAID", aaid)
        }
    }

    fun getFinalOAID(): String {
        val oaid = getOAID()
        val cnoaid = DataStoreUtil.getString("NT_ANALYTICS_DEVICE_OAID_CN")

        LogUtils.d(TAG, "getFinalOAID: oaid = $oaid, cnOaid = $cnoaid")

        //先判断本地存储oaid, 若OAID不存在时查看cn-oaid是否存在, 存在时将 cn-oaid 赋值给 nt-oaid;  否则返回为获取到的结果
        return when {
            DeviceUtils.isOAIDAvailable(oaid) -> oaid
            // When only the cn value is usable it is copied into the main key, so later getOAID
            // calls return it directly.
            DeviceUtils.isOAIDAvailable(cnoaid) -> {
                DataStoreUtil.saveValue("NT_ANALYTICS_DEVICE_OAID", cnoaid)
                cnoaid
            }
            else -> ""
        }
    }

    /**
     * Reads storage only, not the in-memory DeviceUtils.oaid that hasGetOAID checks.
     */
    fun getOAID() = DataStoreUtil.getString("NT_ANALYTICS_DEVICE_OAID")

    /**
     * <p> 是否已经获取到 OAID </p>
     */
    fun hasGetOAID(): Boolean {
        //1. 先从内存中获取
        val memoryOaid = DeviceUtils.oaid
        val supportOAID = isSupportOAID()
        // 2.验证判断OAID是否可使用
        //2.1 支持OAID的手机 内存中 OAID可用、则直接返回true
        //2.2 不支持OAID的手机  直接返回true
        return memoryOaid.isOAIDAvailable() || !supportOAID
    }

    /**
     * Defaults to true, so a device counts as supporting OAID until onOAIDValid stores false.
     * Until then, hasGetOAID is true only once the in-memory OAID becomes usable.
     */
    fun isSupportOAID(): Boolean {
        return DataStoreUtil.getBoolean("NT_ANALYTICS_DEVICE_SUPPORT_OAID_NEW", true)
    }
}
