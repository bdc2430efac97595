/*
 * Maps each server call to a path under one base URL and sends it through OkHttpUtils. The JSON
 * body comes from GsonUtils and the headers from createHeaders, built from the same object that is
 * sent.
 */
package com.smart.analytics.sdk.core.data

import com.smart.analytics.sdk.core.AnalyticsSdk
import com.smart.analytics.sdk.core.data.net.OkHttpUtils
import com.smart.analytics.sdk.core.utils.GsonUtils

/**
 * 服务端接口：地址取 initConfig.baseUrl，未配置时使用默认地址
 */
object RequestUtil {

    private const val DEFAULT_BASE_URL = "https://analytics.smart-sdk.example"

    private fun url(path: String): String {
        val baseUrl = AnalyticsSdk.initConfig.baseUrl
        // Trailing slashes are trimmed so the join never doubles them: "x/" plus "/report" gives
        // "x/report". A null or blank baseUrl uses the default.
        return (if (baseUrl.isNullOrBlank()) DEFAULT_BASE_URL else baseUrl).trimEnd('/') + path
    }

    fun report(trackLog: TrackLog, callback: CommonCallback<RespBody>) {
        val json = GsonUtils.toJsonForReport(trackLog)
        OkHttpUtils.doPost(url("/report"), json, OkHttpUtils.createHeaders(trackLog), callback)
    }

    fun reportList(trackLogs: MutableList<TrackLog>, callback: CommonCallback<RespBody>) {
        val json = GsonUtils.toJsonForReport(trackLogs)
        OkHttpUtils.doPost(url("/report/list"), json, OkHttpUtils.createHeaders(trackLogs), callback)
    }

    fun registerDevice(params: Map<String, String>, callback: CommonCallback<RespBody>) {
        val json = GsonUtils.toJsonForReport(params)
        OkHttpUtils.doPost(url("/device/register"), json, OkHttpUtils.createHeaders(params), callback)
    }

    fun getSdkConfig(callback: CommonCallback<String>) {
        // doGetComm passes back the raw text, which SdkConfigManager stores whole. GET calls have
        // no body, so createHeaders gets an empty map.
        OkHttpUtils.doGetComm(url("/sdk/config"), headers = OkHttpUtils.createHeaders(emptyMap()), callback = callback)
    }

    fun getOAIDPem(callback: CommonCallback<RespBody>) {
        // Unlike the config call, the answer comes back parsed as a RespBody.
        OkHttpUtils.doGet(url("/oaid/pem"), headers = OkHttpUtils.createHeaders(emptyMap()), callback = callback)
    }
}
