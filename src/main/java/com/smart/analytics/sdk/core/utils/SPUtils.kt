/*
 * Storage on a private SharedPreferences file. Each value is read or written with the typed getter
 * or putter that matches the runtime type of the default or of the value.
 */
package com.smart.analytics.sdk.core.utils

import android.content.Context
import android.content.SharedPreferences
import com.smart.analytics.sdk.core.AnalyticsSdk

/**
 * The default storage: the app's SharedPreferences, typed by the default or the value.
 */
object SPUtils {

    private const val SP_NAME = "nt_analytics_sdk"

    private fun sp(): SharedPreferences = AnalyticsSdk.app.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)

    fun getValue(key: String, defValue: Any): Any {
        val sp = sp()
        return when (defValue) {
            is Int -> sp.getInt(key, defValue)
            is Long -> sp.getLong(key, defValue)
            is Boolean -> sp.getBoolean(key, defValue)
            else -> sp.getString(key, defValue.toString()) ?: defValue
        }
    }

    fun saveValue(key: String, value: Any) {
        val editor = sp().edit()
        when (value) {
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            is Boolean -> editor.putBoolean(key, value)
            else -> editor.putString(key, value.toString())
        }
        // apply writes to disk in the background, while the in-memory preferences change at once.
        editor.apply()
    }

    fun remove(key: String) = sp().edit().remove(key).apply()

    fun clear() = sp().edit().clear().apply()
}
