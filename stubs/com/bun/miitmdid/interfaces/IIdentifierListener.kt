// Stand-in for the MSA OAID SDK (not served by any registry): the listener that hears the ids.
package com.bun.miitmdid.interfaces

interface IIdentifierListener {
    fun onSupport(idSupplier: IdSupplier?)
}
