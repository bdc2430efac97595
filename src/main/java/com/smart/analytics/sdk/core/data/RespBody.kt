/*
 * Gson maps the server's JSON onto this. Every field of Data is nullable, so each one may be
 * missing from a given answer.
 */
package com.smart.analytics.sdk.core.data

/**
 * The server's answer: code 0 means it took the request.
 */
data class RespBody(val code: Int, val msg: String?, val data: Data?) {

    data class Data(
        val secret_key: String?,
        val exp_time: Long?,
        val zt: String?,
        val ztid: String?
    )
}
