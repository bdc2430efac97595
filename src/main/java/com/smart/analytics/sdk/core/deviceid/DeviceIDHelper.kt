/*
 * Resolves one device identifier string. It first returns any non-blank value already stored under
 * three DataStoreUtil keys, and only when all are blank does it derive a new one. The derived
 * value comes from the OAID, else the Android ID, else a random UUID, and is MD5-hashed before
 * being saved. It is saved under the key getSaveZt reads, so later calls return it from storage.
 * getSaveZt also copies a BdDeviceIdUtil value into that key when the key is blank.
 */
package com.smart.analytics.sdk.core.deviceid

import com.smart.analytics.sdk.core.AnalyticsSdk
import com.smart.analytics.sdk.core.data.DataStoreUtil
import com.smart.analytics.sdk.core.ext.isOAIDAvailable
import com.smart.analytics.sdk.core.utils.LogUtils
import com.smart.analytics.sdk.core.utils.MD5Tool
import java.util.UUID

/**
 * 用于获取设备ID等信息
 */
object DeviceIDHelper {

    private const val TAG = "DeviceIDHelper"

    /**
     * 获取设备唯一标识zt
     */
    fun getZt(): String {
        LogUtils.d(TAG, "getZt: start")
        // Stored values are returned as stored, without hashing, and the server key wins over the
        // other two.
        val saveZt = getSaveServerZt()//获取服务端id
        if (!saveZt.isBlank()) {
            return saveZt
        }

        val saveBaiduImei = getSaveBaiduImei()
        if (!saveBaiduImei.isBlank()) {
            return saveBaiduImei
        }

        val oldSaveZtId = getSaveZt()
        if (!oldSaveZtId.isBlank()) {
            return oldSaveZtId
        }
        val oaid = AnalyticsSdk.deviceIdHelper.oaid() ?: ""
        val androidId = AnalyticsSdk.deviceIdHelper.androidId() ?: ""
        LogUtils.d(TAG, "getZt: oaid = $oaid, androidid = $androidId")
        var deviceId = ""
        // A null from either provider became empty before this test, and the Android ID is judged
        // by the same isOAIDAvailable check as the OAID.
        if (oaid.isOAIDAvailable()) {
            deviceId = oaid
        }else if (androidId.isOAIDAvailable()) {
            deviceId = androidId
        } else {
            deviceId = getGUID()
        }
        LogUtils.d(TAG, "getZt: deviceId = $deviceId")

        // Only the MD5 result is saved, so later calls return it from getSaveZt and a UUID
        // fallback stays fixed.
        val finalId = MD5Tool.encode(deviceId)
        DataStoreUtil.saveValue("nt_device_zt_save", finalId)
        LogUtils.d(TAG, "getZt: finalId = $finalId")
        return finalId
    }


    /**保存的zt，没有时取老版本id*/
    private fun getSaveZt(): String {
        var saveZt = DataStoreUtil.getString("nt_device_zt_save")
        LogUtils.d(TAG, "getSaveZt: saveZt = $saveZt")

        //获取老版本id
        if (saveZt.isBlank()) {
            // A blank result is not saved, so this lookup runs again on the next call.
            saveZt = BdDeviceIdUtil.getDeviceId(AnalyticsSdk.app)
            LogUtils.d(TAG, "getSaveZt: oldZt = $saveZt")
            if (!saveZt.isBlank()) {
                DataStoreUtil.saveValue("nt_device_zt_save", saveZt)
            }
        }

        return saveZt
    }

    /**获取百度imei-存储的id*/
    fun getSaveBaiduImei(): String {
        val bdImei = DataStoreUtil.getString("NT_ANALYTICS_DEVICE_ID")
        LogUtils.d(TAG, "getSaveBaiduImei: bdImei = $bdImei")
        return bdImei
    }

    /**获取服务端id-存储的id*/
    fun getSaveServerZt(): String {
        val serverZt = DataStoreUtil.getString("nt_device_zt_update")
        LogUtils.d(TAG, "getSaveServerZt: serverZt = $serverZt")
        return serverZt
    }

    /**获取存储的ztId*/
    fun getSaveZtId(): String {
        // getZt neither reads nor writes this key.
        val saveZtId = DataStoreUtil.getString("nt_device_ztid")
        LogUtils.d(TAG, "getSaveZtId: saveZtID = $saveZtId")
        return saveZtId
    }

    private fun getGUID(): String {
        val uuid = UUID.randomUUID().toString()
        LogUtils.d(TAG, "getGUID: uuid = $uuid")
        return uuid
    }

}
