/*
 * Fetches the SDK's remote config through RequestUtil and keeps the raw response text under
 * NT_ANALYTICS_SDK_CONFIG. When the request fails, or the server answers with a non-zero code, the
 * last stored copy stays in place.
 */
package com.smart.analytics.sdk.core.config

import com.smart.analytics.sdk.core.data.CommonCallback
import com.smart.analytics.sdk.core.data.DataStoreUtil
import com.smart.analytics.sdk.core.data.RequestUtil
import com.smart.analytics.sdk.core.data.RespBody
import com.smart.analytics.sdk.core.utils.GsonUtils
import com.smart.analytics.sdk.core.utils.LogUtils

/**
 * 拉取 SDK 远程配置并保存
 */
object SdkConfigManager {

    private const val TAG = "SdkConfigManager"

    fun getSdkConfigByNetwork() {
        RequestUtil.getSdkConfig(object : CommonCallback<String> {
            override fun success(t: String?) {
                // Only an answer the server accepted replaces the stored config.
                if (t != null && GsonUtils.gson.fromJson(t, RespBody::class.java)?.code == 0) {
                    // Stores the whole text rather than the parsed RespBody, so later readers get
                    // every field the server sent.
                    DataStoreUtil.saveValue("NT_ANALYTICS_SDK_CONFIG", t)
                } else {
                    LogUtils.e(TAG, "getSdkConfigByNetwork: 配置获取失败, $t")
                }
            }

            override fun fail(code: Int, msg: String?) {
                LogUtils.e(TAG, "getSdkConfigByNetwork: fail, code = $code, msg = $msg")
            }
        })
    }
}
