package com.smart.analytics.sdk.core.thirdparty.model

/**
 * AdJust 配置
 * @property appToken [String] AdJust的appToken设置
 * @property isSandBox [Boolean] AdJust是否沙箱环境
 * @property allowSuppressLogLevel [Boolean] AdJust是否使用SuppressLogLevel模式
 * @property getNetWorkCallback (([String]) -> Unit)? 网络回调
 */
data class ZTAdjustConfig(
    var appToken: String,
    var isSandBox: Boolean = false,
    var allowSuppressLogLevel: Boolean = false,
    var getNetWorkCallback: ((String) -> Unit)? = null
)
