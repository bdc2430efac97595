/*
 * Wraps the MdidSdkHelper SDK. getDeviceIds initialises its certificate from the stored downloaded
 * certificate or a bundled asset, then initialises the SDK with this object as listener. Results
 * arrive in onSupport, which forwards the OAID and AAID, with nulls as empty strings, to the
 * IDeviceIdsGetter given at construction.
 */
package com.smart.analytics.sdk.deviceid.msaoaid

import android.content.Context
import com.bun.miitmdid.core.MdidSdkHelper
import com.bun.miitmdid.interfaces.IIdentifierListener
import com.bun.miitmdid.interfaces.IdSupplier
import com.bun.miitmdid.pojo.IdSupplierImpl
import com.smart.analytics.sdk.SmartAnalytics
import com.smart.analytics.sdk.core.data.DataStoreUtil
import com.smart.analytics.sdk.core.utils.LogUtils
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader

private const val TAG = "MsaOAIDHelper"

/**
 * Description: Msa Helper
 */
internal class MsaOAIDHelper(private val iDeviceIdsGetter: IDeviceIdsGetter) : IIdentifierListener {

    /**
     * Holds InitCert's result. Once true, later getDeviceIds calls return immediately; while
     * false, every call runs the whole sequence again.
     */
    private var isInitCert = false

    fun getDeviceIds(context: Context) {
        if (isInitCert) {
            LogUtils.d(TAG, "getDeviceIds: oaid证书已初始化")
            return
        }
        try {
            //useLocalPemContent 为true需要使用本地证书内容
            val useLocal = SmartAnalytics.initConfig.useLocalPemContent
            val pem = DataStoreUtil.getString("sp_key_oaid_pem_content")
            // The asset certificate is used when no downloaded certificate is stored or when
            // useLocalPemContent asks for it; otherwise the stored text is passed as is.
            isInitCert = if (pem.isBlank() || useLocal) {
                MdidSdkHelper.InitCert(context, loadPemFromAssetFile(context))
            } else {
                MdidSdkHelper.InitCert(context, pem)
            }
            if (!isInitCert) {
                LogUtils.e(TAG, "getDeviceIds: oaid证书初始化失败")
            }
            // The SDK timeout is set to 5000 ms, the same span as OAIDCountDownTimer's polling
            // window.
            MdidSdkHelper.setGlobalTimeout(5000)
            val errCode = MdidSdkHelper.InitSdk(context, LogUtils.isDebug(), this)
            LogUtils.d(TAG, "getDeviceIds: initSdk, code = $errCode")
            val supplier = IdSupplierImpl()
            // The listed codes call onSupport at once with a fresh IdSupplierImpl. 1008610 and
            // 1008614 take no action here, and other codes are only logged.
            when (errCode) {
                // 这些返回码下直接用空的 IdSupplier 回调
                1008611, 1008612, 1008613, 1008615, 1008616 -> {
                    onSupport(supplier)
                }
                1008610, 1008614 -> Unit
                else -> {
                    LogUtils.d(TAG, "getDeviceIds: initSdk, unknown code")
                }
            }
        } catch (t: Throwable) {
            // Any Throwable is only logged, so a failure before onSupport leaves the countdown
            // timer as the sole path to oaidUpdate.
            LogUtils.e(TAG, "getDeviceIds: oaid获取异常", t)
        }

    }

    override fun onSupport(idSupplier: IdSupplier?) {
        if (idSupplier == null) {
            LogUtils.d(TAG, "onSupport: idSupplier is null")
            return
        }
        LogUtils.d(
            TAG,
            "onSupport: isSupported = ${idSupplier.isSupported}, isLimited = ${idSupplier.isLimited}" +
                    ", oaid = ${idSupplier.oaid}, vaid = ${idSupplier.vaid}, aaid = ${idSupplier.aaid}"
        )
        // The OAID is forwarded before the AAID, so onOAIDValid records support status and cancels
        // the timer first.
        iDeviceIdsGetter.onOAIDValid(idSupplier.oaid ?: "")
        iDeviceIdsGetter.onAAIDValid(idSupplier.aaid ?: "")
    }

    private fun loadPemFromAssetFile(ctx: Context): String {
        return try {
            // Reads the whole asset line by line, adding a newline after each line. A missing
            // asset or read error yields an empty string, which is then passed to InitCert.
            val bufferedReader = BufferedReader(InputStreamReader(ctx.assets.open("com.nineton.oaid.cert.pem")))
            val stringBuilder = StringBuilder()
            var line: String?
            bufferedReader.use { reader ->
                while (reader.readLine().also { line = it } != null) {
                    stringBuilder.append(line).append('\n')
                }
            }
            stringBuilder.toString()
        } catch (e: IOException) {
            LogUtils.e(TAG, "loadPemFromAssetFile failed")
            ""
        }
    }
}
