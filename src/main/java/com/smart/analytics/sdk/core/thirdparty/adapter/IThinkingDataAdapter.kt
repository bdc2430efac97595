/*
 * Implemented by the host app so the SDK can start that library with its ids and the server's zt,
 * and pass on login, logout and distinct id changes.
 */
package com.smart.analytics.sdk.core.thirdparty.adapter

import android.app.Application
import com.smart.analytics.sdk.core.thirdparty.model.ZTTAConfig

/**
 * TA 适配器，由接入方实现
 */
interface IThinkingDataAdapter {
    fun init(
        app: Application, appId: String, channel: String, debug: Boolean,
        config: ZTTAConfig, serverZt: String, userId: String?
    )

    fun login(userId: String)

    fun logout()

    fun setDistinctId(zt: String)
}
