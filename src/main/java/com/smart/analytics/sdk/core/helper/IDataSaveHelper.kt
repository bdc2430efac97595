/*
 * The storage contract behind DataStoreUtil. getValue returns a value that DataStoreUtil then
 * casts to the default's type.
 */
package com.smart.analytics.sdk.core.helper

/**
 * 数据存储，可由接入方通过 AnalyticsSdk.setDataSaveHelper 替换
 */
interface IDataSaveHelper {
    fun getValue(key: String, defValue: Any): Any

    fun saveValue(key: String, value: Any)

    fun remove(key: String)

    fun clearAll()
}
