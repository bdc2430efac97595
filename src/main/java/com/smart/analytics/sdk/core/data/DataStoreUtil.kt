/*
 * Typed key-value access used across the SDK; each call goes to whatever storage AnalyticsSdk
 * holds at that moment.
 */
package com.smart.analytics.sdk.core.data

import com.smart.analytics.sdk.core.AnalyticsSdk

/**
 * All storage goes through AnalyticsSdk.dataSaveHelper, so setDataSaveHelper swaps it whole.
 */
object DataStoreUtil {

    fun saveValue(key: String, value: Any) = AnalyticsSdk.dataSaveHelper.saveValue(key, value)

    fun remove(key: String) = AnalyticsSdk.dataSaveHelper.remove(key)

    fun getString(key: String, defValue: String = ""): String = getValue(key, defValue)

    fun getLong(key: String, defValue: Long = 0L): Long = getValue(key, defValue)

    fun getInt(key: String, defValue: Int = 0): Int = getValue(key, defValue)

    fun getBoolean(key: String, defValue: Boolean): Boolean = getValue(key, defValue)

    private inline fun <reified T : Any> getValue(key: String, defValue: T): T {
        // A stored value of another type gives the default instead of throwing. For example,
        // getInt on a key holding a String returns defValue.
        return AnalyticsSdk.dataSaveHelper.getValue(key, defValue) as? T ?: defValue
    }
}
