package com.smart.analytics.sdk.core.data

/**
 * 行为日志参数
 * @param event 事件名
 * @param label 事件标签
 * @param value 事件值
 */
data class ReportBehavior(
    val event: String,
    val label: String? = null,
    val value: String? = null
)
