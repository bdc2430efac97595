/*
 * Entry point the host app calls after AnalyticsSdk.preInit. init hands a derived config to
 * AnalyticsSdk and only continues when it is accepted. It then keeps the config, stores the
 * channel, installs any custom id callbacks, calls initSuc and, when enableOAID is set,
 * OAIDHelper.prefetch. oaidUpdate is how an OAID found later reaches DeviceUtils.
 */
package com.smart.analytics.sdk

import com.smart.analytics.sdk.config.SAChannelConfig
import com.smart.analytics.sdk.config.SAInitConfig
import com.smart.analytics.sdk.core.AnalyticsSdk
import com.smart.analytics.sdk.core.data.DataStoreUtil
import com.smart.analytics.sdk.core.ext.isOAIDAvailable
import com.smart.analytics.sdk.core.helper.IDeviceIdHelper
import com.smart.analytics.sdk.core.utils.DeviceUtils
import com.smart.analytics.sdk.deviceid.OAIDHelper

/**
 * SDK 入口：AnalyticsSdk.preInit 之后调用 init
 */
object SmartAnalytics {

    const val SDK_VERSION = "1.0.0"

    /** The last config that init accepted. */
    var initConfig = SAInitConfig.getDefaultObj()
        private set

    /**
     * Returns false and starts nothing when AnalyticsSdk.init refuses the config.
     */
    @JvmStatic
    fun init(config: SAInitConfig): Boolean {
        if (!AnalyticsSdk.init(config.getAnalyticsInitConfig(SDK_VERSION))) {
            return false
        }
        initConfig = config
        // OTHER stores the app's own text, and an empty name when customChannel is null. Any other
        // value stores its enum name, e.g. "HUAWEI".
        val channel = if (config.channel == SAChannelConfig.OTHER) config.customChannel ?: "" else config.channel.name
        DataStoreUtil.saveValue("NT_ANALYTICS_CHANNEL", channel)
        if (config.customOaidCallback != null || config.customAndroidIdCallback != null) {
            AnalyticsSdk.setDeviceIdHelper(object : IDeviceIdHelper {
                // A callback that returns null falls back to the interface default. Supplying only
                // one custom id therefore keeps the SDK's own source for the other.
                override fun oaid() = config.customOaidCallback?.invoke() ?: super.oaid()
                override fun androidId() = config.customAndroidIdCallback?.invoke() ?: super.androidId()
            })
        }
        // Runs only after the config, channel and id helper are in place.
        AnalyticsSdk.initSuc()
        if (config.enableOAID) {
            OAIDHelper.prefetch()
        }
        return true
    }

    /**
     * Keeps a usable OAID in memory and retries the conversion init that waits for it.
     */
    @JvmStatic
    fun oaidUpdate(oaid: String) {
        if (oaid.isOAIDAvailable()) {
            DeviceUtils.oaid = oaid
        }
        // Called whether or not the id was usable, so the waiting step is retried either way.
        AnalyticsSdk.bDConvertPost()
    }
}
