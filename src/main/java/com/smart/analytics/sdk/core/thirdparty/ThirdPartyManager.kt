/*
 * Keeps the adapters the host app hands in. They can be set from outside but not cleared, and both
 * stay null until the app sets them, so readers must check for null.
 */
package com.smart.analytics.sdk.core.thirdparty

import com.smart.analytics.sdk.core.thirdparty.adapter.IBDConvertAdapter
import com.smart.analytics.sdk.core.thirdparty.adapter.IThinkingDataAdapter

/**
 * Holds the adapters that the app hands in.
 */
object ThirdPartyManager {

    var mThinkingDataAdapter: IThinkingDataAdapter? = null
        private set
    var mBdControllerAdapter: IBDConvertAdapter? = null
        private set

    fun setThinkingDataAdapter(adapter: IThinkingDataAdapter) {
        mThinkingDataAdapter = adapter
    }

    fun setBdControllerAdapter(adapter: IBDConvertAdapter) {
        mBdControllerAdapter = adapter
    }
}
