package com.smart.analytics.sdk.thirdparty

/**
 * 渠道助手，由接入方实现后传入 SAInitConfig
 */
interface IChannelHelper
