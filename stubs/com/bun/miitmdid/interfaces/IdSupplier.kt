// Stand-in for the MSA OAID SDK (not served by any registry): the device's ids.
package com.bun.miitmdid.interfaces

interface IdSupplier {
    val isSupported: Boolean
    val isLimited: Boolean
    val oaid: String?
    val vaid: String?
    val aaid: String?
}
