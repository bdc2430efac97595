/*
 * Hashes text for request signs and stored ids. Each digest byte becomes two hex digits, 32 digits
 * in all.
 */
package com.smart.analytics.sdk.core.utils

import java.security.MessageDigest

object MD5Tool {
    /** Lower-case hex MD5 of the UTF-8 text. */
    fun encode(text: String): String {
        return MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
