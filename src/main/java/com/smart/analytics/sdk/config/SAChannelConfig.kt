/*
 * Each value except OTHER is stored by init under its enum name.
 */
package com.smart.analytics.sdk.config

/**
 * 渠道，OTHER 时使用 SAInitConfig.customChannel
 */
enum class SAChannelConfig {
    HUAWEI,
    OTHER
}
