// Stand-in for the MSA OAID SDK (not served by any registry), playing the device service: it takes
// a PEM certificate, and the device's OAID is the system property msa.oaid (unset: none).
package com.bun.miitmdid.core

import android.content.Context
import com.bun.miitmdid.interfaces.IIdentifierListener
import com.bun.miitmdid.pojo.IdSupplierImpl

object MdidSdkHelper {

    private const val BEGIN = "-----BEGIN CERTIFICATE-----"
    private const val END = "-----END CERTIFICATE-----"
    private var certAccepted = false

    /** Accepts a PEM certificate block with a body. */
    fun InitCert(context: Context, pem: String?): Boolean {
        val text = pem?.trim() ?: ""
        certAccepted = text.startsWith(BEGIN) && text.endsWith(END) &&
                text.substring(BEGIN.length, maxOf(BEGIN.length, text.length - END.length)).isNotBlank()
        return certAccepted
    }

    /** The stand-in answers at once, so the timeout is never reached. */
    fun setGlobalTimeout(timeout: Long) {}

    fun InitSdk(context: Context, debug: Boolean, listener: IIdentifierListener): Int {
        if (!certAccepted) return 1008616
        val oaid = System.getProperty("msa.oaid") ?: return 1008612
        listener.onSupport(IdSupplierImpl(oaid, System.getProperty("msa.vaid"), System.getProperty("msa.aaid")))
        return 1008610
    }
}
