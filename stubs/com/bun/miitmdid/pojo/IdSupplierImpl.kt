// Stand-in for the MSA OAID SDK (not served by any registry): a supplier; with no ids, the empty one.
package com.bun.miitmdid.pojo

import com.bun.miitmdid.interfaces.IdSupplier

class IdSupplierImpl(
    override val oaid: String? = null,
    override val vaid: String? = null,
    override val aaid: String? = null
) : IdSupplier {
    override val isSupported: Boolean get() = oaid != null
    override val isLimited: Boolean get() = false
}
