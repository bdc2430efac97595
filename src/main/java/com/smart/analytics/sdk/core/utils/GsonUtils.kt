package com.smart.analytics.sdk.core.utils

import com.google.gson.Gson
import com.google.gson.GsonBuilder

object GsonUtils {

    val gson: Gson = GsonBuilder().disableHtmlEscaping().create()

    /** The body of a report, the same text that its sign covers. */
    fun toJsonForReport(src: Any): String = gson.toJson(src)
}
