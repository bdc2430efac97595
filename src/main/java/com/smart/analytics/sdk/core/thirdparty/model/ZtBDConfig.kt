/*
 * Holds OAID and Android ID supplier callbacks plus two feature flags.
 */
package com.smart.analytics.sdk.core.thirdparty.model

data class ZtBDConfig(val oaidCallback: () -> String, val androidIdCallback: () -> String, val enableLog: Boolean = false, val playSessionEnable: Boolean = true)
