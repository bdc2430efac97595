/*
 * Implemented by the host app; the SDK calls init with an activity and a ZtBDConfig.
 */
package com.smart.analytics.sdk.core.thirdparty.adapter

import android.app.Activity
import com.smart.analytics.sdk.core.thirdparty.model.ZtBDConfig

/**
 * 转化 SDK 适配器，由接入方实现
 */
interface IBDConvertAdapter {
    fun init(activity: Activity, config: ZtBDConfig)
}
