package com.smart.analytics.sdk.config

import com.smart.analytics.sdk.core.config.AnalyticsInitConfig
import com.smart.analytics.sdk.thirdparty.IChannelHelper

/**
 * 默认加 x 表示没特殊要求可以不用配
 * 必须加 ！ 表示是必须配置项
 *
 * @param appId : AppId
 * @param appKey : AppKey
 *@param channel : 渠道号 对应enum SAChannelConfig
 *@param userId : 用户id
 *@param isVip : 是否会员
 * @param baseUrl : 不需要走通用设备数据上报的请填写自己服务器的地址
 *@param isBackstageReport : 是否后台上传
 *@param customChannel : 自定义渠道
 *@param  useLocalPemContent : 是否使用本地pem证书请求认证，默认false
 * @param isInterceptAppList : 是否关闭获取包列表功能，默认true
 *@param customOaidCallback : 自定义获取oaid的回调, 默认null,sdk自己获取
 *@param customAndroidIdCallback : 自定义获取AndroidId的回调, 默认null,sdk自己获取
 *@param channelHelper : 渠道助手, 需要自己实现方法, 再传入
 *@param enableIpv6 : 是否是IPv6地址，默认关闭即IPv4地址
 *
 *
 * 用法事例
 * SmartAnalytics.init(SAInitConfig(
 *                   appId = "YOUR_APP_ID",
 *                   appKey = "YOUR_APP_KEY",
 *                   channel = SAChannelConfig.HUAWEI,
 *                   userId = "",
 *                   isVip = 1,
 *                   baseUrl = "",
 *                   isBackstageReport = false,
 *                   channelHelper=ChannelHelper()
 *               ))

 */
data class SAInitConfig @JvmOverloads constructor(
    val appId: String,                              // ！ AppId
    val appKey: String,                             // ！ AppKey
    var channel: SAChannelConfig,                   // ！ 渠道 参考 SAChannelConfig.kt ！
    var userId: String? = null,                             // 投放用户id， 可不传
    var isVip: Int? = null,                                // 是否会员 （是或否 1=是）
    val baseUrl: String? = null,                    // 不需要走通用设备数据上报的请填写自己服务器的地址
    var isBackstageReport: Boolean = false,                // 是否后台上传, 接入方自己决定
    var customChannel: String? = null,                     // 开发者仅在channel为SAChannelConfig.OTHER时传入自定义渠道
    var useLocalPemContent: Boolean = false,                 // 是否使用本地pem证书请求认证，默认false
    var isInterceptAppList: Boolean = true,                 //是否关闭获取包列表功能，默认true
    var enableOAID: Boolean = true,                         //是否开启获取OAID功能,默认true
    var customOaidCallback: (() -> String)? = null,        //自定义获取oaid的回调,默认null,sdk自己获取
    var customAndroidIdCallback: (() -> String)? = null,   //自定义获取AndroidId的回调,默认null,sdk自己获取
    var channelHelper: IChannelHelper? = null,                // 渠道助手
    var enableIpv6: Boolean = false,                        //是否是IPv6地址，默认关闭即IPv4地址
) {
    /**
     * sdkVersion comes from the caller and is not a field of this class.
     */
    internal fun getAnalyticsInitConfig(sdkVersion: String): AnalyticsInitConfig {
        // Arguments are positional, so their order must match the AnalyticsInitConfig constructor.
        // Only this subset is forwarded: channel, customChannel, useLocalPemContent,
        // isInterceptAppList, both callbacks and channelHelper never reach it. The eighth argument
        // is always false, whatever this config holds.
        return AnalyticsInitConfig(
            sdkVersion,
            appId,
            appKey,
            userId,
            isVip,
            baseUrl,
            isBackstageReport,
            false,
            enableOAID,
            enableIpv6
        )
    }

    companion object {
        /**
         * Builds a new instance on each call, so changing its var fields never affects another
         * caller's copy. The required fields get empty strings and OTHER; every other field keeps
         * its constructor default.
         */
        fun getDefaultObj(): SAInitConfig {
            return SAInitConfig(
                appId = "",
                appKey = "",
                channel = SAChannelConfig.OTHER
            )
        }
    }
}
