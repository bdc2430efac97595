package com.smart.analytics.sdk.core.data

/**
 * One report, flat and with scalar values only, so that the server can rebuild the sign from the
 * body it receives.
 */
data class TrackLog(
    val event: String,
    val label: String?,
    val value: String?,
    val startTime: Long,
    val endTime: Long,
    val appId: String,
    val zt: String,
    val userId: String,
    val vip: Int,
    val channel: String,
    val sdkVersion: String
)
