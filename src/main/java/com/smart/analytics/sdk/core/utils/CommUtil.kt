/*
 * Small reads of SDK state: the overseas flag from the init config and privacy consent from
 * storage (false when never set). Also holds a JSON flattener.
 */
package com.smart.analytics.sdk.core.utils

import com.google.gson.JsonParser
import com.smart.analytics.sdk.core.AnalyticsSdk
import com.smart.analytics.sdk.core.data.DataStoreUtil

object CommUtil {

    fun isOverseas(): Boolean = AnalyticsSdk.initConfig.isOverseas

    fun isPrivacyAgree(): Boolean = DataStoreUtil.getBoolean("privacy_agree", false)

    /**
     * A flat JSON object as key to value text; numbers keep the digits they were written with.
     */
    fun jsonToMap(json: String): Map<String, Any> {
        // Strings lose their quotes and numbers keep their text. For example, {"a":1,"b":"x"}
        // gives a to "1" and b to "x". Nested objects and arrays stay as JSON text.
        return JsonParser.parseString(json).asJsonObject.entrySet().associate { (key, value) ->
            key to (if (value.isJsonPrimitive) value.asString else value.toString())
        }
    }
}
