package com.smart.analytics.sdk.core.data

/**
 * Result interface for requests: success gets the body, which may be null; fail gets a code and a
 * message.
 */
interface CommonCallback<T> {
    fun success(t: T?)

    fun fail(code: Int, msg: String?)
}
