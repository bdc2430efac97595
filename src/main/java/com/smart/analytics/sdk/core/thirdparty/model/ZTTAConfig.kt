package com.smart.analytics.sdk.core.thirdparty.model

/**
 * TA 配置
 */
data class ZTTAConfig(
    var tdAppId: String,
    var tdServerUrl: String = "https://partner.vendor.example",
    var enableAutoTrack: Boolean = true
)
