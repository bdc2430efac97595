/*
 * Callback pair, one per id, each called with that id's value.
 */
package com.smart.analytics.sdk.deviceid.msaoaid

/**
 * Receives the ids that the MSA SDK gives.
 */
interface IDeviceIdsGetter {
    fun onOAIDValid(oaid: String)

    fun onAAIDValid(aaid: String)
}
