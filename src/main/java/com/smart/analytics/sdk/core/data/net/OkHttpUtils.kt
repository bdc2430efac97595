/*
 * Sends asynchronous HTTP requests through one shared OkHttp client and reports each outcome to an
 * optional CommonCallback, either parsed into RespBody or as raw body text. The GET helpers first
 * build a query string with appendParams, while doPost sends a JSON body. The createHeaders
 * overloads build appid, timeStamp and sign headers, where sign is the headerEncode MD5 over the
 * request fields plus appid, app_key and timestamp read from DataStoreUtil. Callbacks run on
 * OkHttp's worker threads, not the caller's, and network errors are reported as fail(1, "").
 */
package com.smart.analytics.sdk.core.data.net

import com.smart.analytics.sdk.core.data.CommonCallback
import com.smart.analytics.sdk.core.data.DataStoreUtil
import com.smart.analytics.sdk.core.data.RespBody
import com.smart.analytics.sdk.core.data.TrackLog
import com.smart.analytics.sdk.core.utils.CommUtil
import com.smart.analytics.sdk.core.utils.GsonUtils
import com.smart.analytics.sdk.core.utils.LogUtils
import com.smart.analytics.sdk.core.utils.MD5Tool
import com.smart.analytics.sdk.core.utils.TimeUtils

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import java.io.IOException
import java.util.concurrent.TimeUnit

object OkHttpUtils {
    
    /**
     * Built on first use and reused by every request, so all calls share one connection pool with
     * 15-second read, connect and write timeouts.
     */
    private val okHttpClient by lazy {
        OkHttpClient.Builder()
            .readTimeout(15, TimeUnit.SECONDS)
            .connectTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }
    
    /**
     * Keys and values are appended as given, so url "a" with {x=1, y=2} becomes "a?x=1&y=2&"
     * before the trim.
     */
    private fun appendParams(url: String, params: Map<String, String>?): String {
        val stringBuilder = StringBuilder("$url?")
        if (params != null && !params.isEmpty()) {
            for (key in params.keys) {
                stringBuilder.append(key).append("=").append(params[key]).append("&")
            }
        }
        // Drops the trailing "&", or the lone "?" when params is null or empty, so "a" with no
        // params stays "a".
        stringBuilder.deleteCharAt(stringBuilder.length - 1)
        return stringBuilder.toString()
    }
    
    fun doPost(url:String,jsonParams:String,headers: Headers? = null, callback: CommonCallback<RespBody>? = null){
        LogUtils.d("OkHttpUtils", "doPost: url = $url, jsonParams = $jsonParams")
        val body: RequestBody = jsonParams.toRequestBody("application/json; charset=utf-8".toMediaType())
        val builder = Request.Builder().post(body).url(url)
        // Replaces any headers already on the builder with the given set.
        headers?.let { builder.headers(headers) }
        val request = builder.build()
        // enqueue returns at once; the result only reaches the caller through the callback.
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                LogUtils.e("OkHttpUtils", "doPost: onFailure", e)
                if (callback != null) {
                    callback.fail(1, "")
                }
            }
            
            override fun onResponse(call: Call, response: Response) {
                try {
                    // A missing body is treated as an empty string, and reading it consumes the
                    // response body.
                    val responseJson: String = response.body?.string()  ?: ""
                    LogUtils.d("OkHttpUtils", "doPost: onResponse, url = $url, responseJson = $responseJson")
                    if (callback != null) {
                        callback.success(GsonUtils.gson.fromJson(responseJson, RespBody::class.java))
                    }
                } catch (e: Exception) {
                    LogUtils.e("OkHttpUtils", "doPost: onResponse, Exception", e)
                    callback?.fail(1, "")
                }
            }
        })
    }
    
    fun doGet(url:String, params:Map<String, String>? = null, headers: Headers? = null, callback: CommonCallback<RespBody>? = null) {
       
        // Shadows the url parameter, so the log lines in the callbacks below show the full URL
        // with its query string.
        val url = appendParams(url,params);
        LogUtils.d("OkHttpUtils", "doGet: url = $url, params = $params")
        val builder = Request.Builder().get()
            .url(url)
        headers?.let { builder.headers(headers) }
        val request = builder.build()
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                if (callback != null) {
                    callback.fail(1, "")
                }
            }
            
            override fun onResponse(call: Call, response: Response) {
                try {
                    val responseJson: String = response.body?.string()  ?: ""
                    LogUtils.d("OkHttpUtils", "doGet: onResponse, url = $url, responseJson = $responseJson")
                    if (callback != null) {
                        callback.success(GsonUtils.gson.fromJson(responseJson, RespBody::class.java))
                    }
                } catch (e: Exception) {
                    LogUtils.e("OkHttpUtils", "doGet: onResponse, Exception", e)
                    callback?.fail(1, "")
                }
            }
        })
    }
    
    /**
     * Delivers the raw response text without parsing, so a non-JSON body still reaches success.
     */
    fun doGetComm(url:String, params:Map<String, String>? = null, headers: Headers? = null, callback: CommonCallback<String>? = null) {
        val fullUrl = appendParams(url,params);
        LogUtils.d("OkHttpUtils", "doGetComm: url = $fullUrl, params = $params")
        val builder = Request.Builder().get()
            .url(fullUrl)
        headers?.let { builder.headers(headers) }
        val request = builder.build()
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Here url is the parameter without the query string, unlike fullUrl used in
                // onResponse.
                LogUtils.e("OkHttpUtils", "doGetComm: url = $url, params = $params")
                if (callback != null) {
                    callback.fail(1, "")
                }
            }
            
            override fun onResponse(call: Call, response: Response) {
                val responseJson: String = response.body?.string()  ?: ""
                LogUtils.d("OkHttpUtils", "doGetComm: onResponse, url = $fullUrl, responseJson = $responseJson")
                if (callback != null) {
                    callback.success(responseJson)
                }
            }
        })
    }
    
    /**
     * appid, app_key and timeStamp overwrite any same-named keys in params before signing. Only
     * appid, timeStamp and sign are sent, so app_key enters the signature alone. The timestamp is
     * read once so the header and the signed value match.
     */
    fun createHeaders(params: Map<String, Any>): Headers{
         val currentTimeStamp =TimeUtils.getAnalysisTime().toString()
         val headerMap = mutableMapOf<String, Any>()
         headerMap.putAll(params)
         headerMap["appid"] = DataStoreUtil.getString("NT_ANALYTICS_APPID")
         headerMap["app_key"] = DataStoreUtil.getString("NT_ANALYTICS_APPKEY")
         headerMap["timeStamp"] = currentTimeStamp
         val builder = Headers.Builder()
             .add("appid",DataStoreUtil.getString("NT_ANALYTICS_APPID"))
             .add("timeStamp",currentTimeStamp)
             .add("sign",headerEncode(headerMap))
         return builder.build()
    }
    
    fun createHeaders(trackLog: TrackLog): Headers {
        // The TrackLog is turned into report JSON and then into a map, so the signature covers its
        // fields one by one.
        return  createHeaders(CommUtil.jsonToMap(GsonUtils.toJsonForReport(trackLog)))
    }
    
    fun createHeaders(trackLogs: MutableList<TrackLog>): Headers {
        val currentTimeStamp =TimeUtils.getAnalysisTime().toString()
        val builder = Headers.Builder()
            .add("appid",DataStoreUtil.getString("NT_ANALYTICS_APPID"))
            .add("timeStamp",currentTimeStamp)
        val map = HashMap<String, String>()
        // The whole list is signed as one JSON string under the "list" key rather than field by
        // field.
        map["list"] = GsonUtils.toJsonForReport(trackLogs)
        map["appid"] = DataStoreUtil.getString("NT_ANALYTICS_APPID")
        map["timeStamp"] = currentTimeStamp
        map["app_key"]= DataStoreUtil.getString("NT_ANALYTICS_APPKEY")
        builder.add("sign",headerEncode(map))
        return  builder.build()
    }
    
    
    // MD5 of the sorted non-empty "key=value" pairs joined by "&", with backslashes removed
    private fun headerEncode(map: Map<String, Any>?): String {
        // With a null map the signature is the MD5 of an empty string.
        val headerMap = map ?: mutableMapOf<String, Any>()
        val keyList = mutableListOf<String>()
        for (entry in headerMap.entries) {
            // Entries whose value prints as empty are left out, so a blank app_key does not appear
            // in the signed text.
            if (entry.value.toString().isNotEmpty()) {
                keyList.add("${entry.key}=${entry.value}")
            }
        }
        // Sorting the whole "key=value" strings makes the result independent of map order: {b=2,
        // a=1, c=""} signs "a=1&b=2".
        keyList.sort()
        val sbUrl = StringBuilder()
        for (i in keyList.indices) {
            sbUrl.append(keyList[i])
            if (i < keyList.size - 1) sbUrl.append("&")
        }
        // Removes every backslash, so "k=a\/b" becomes "k=a/b". The search resumes at the same
        // index because the next character shifts into it, and ends when indexOf returns -1.
        var i = 0
        while (i != -1) {
             i = sbUrl.indexOf("\\", i)
            if (i != -1){
                sbUrl.replace(i, i+1, "")
            }
        }
        return MD5Tool.encode(sbUrl.toString())
    }
}
