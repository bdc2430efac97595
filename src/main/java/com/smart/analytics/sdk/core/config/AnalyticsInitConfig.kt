/*
 * Holds the settings AnalyticsSdk runs with: version, credentials, user, server address and
 * feature flags.
 */
package com.smart.analytics.sdk.core.config

/**
 * The checked config that AnalyticsSdk keeps; SAInitConfig.getAnalyticsInitConfig builds it.
 */
data class AnalyticsInitConfig(
    val sdkVersion: String,
    val appId: String,
    val appKey: String,
    val userId: String?,
    val isVip: Int?,
    val baseUrl: String?,
    val isBackstageReport: Boolean,
    val isOverseas: Boolean,
    val enableOAID: Boolean,
    val enableIpv6: Boolean
) {
    companion object {
        fun getDefaultObj(): AnalyticsInitConfig {
            // The state before any init: blank ids, no user and a null baseUrl, so RequestUtil
            // uses its default address. enableOAID is the only flag that is on.
            return AnalyticsInitConfig("", "", "", null, null, null, false, false, true, false)
        }
    }
}
