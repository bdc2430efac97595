/*
 * Default methods let an implementation override just one id. The helper built in
 * SmartAnalytics.init calls them as its fallback.
 */
package com.smart.analytics.sdk.core.helper

import com.smart.analytics.sdk.deviceid.DeviceIDUtil
import com.smart.analytics.sdk.deviceid.OAIDHelper

/**
 * 设备 id 来源，默认由 SDK 自己获取
 */
interface IDeviceIdHelper {
    fun oaid(): String? = OAIDHelper.getFinalOAID()

    fun androidId(): String? = DeviceIDUtil.getAndroidID()
}
