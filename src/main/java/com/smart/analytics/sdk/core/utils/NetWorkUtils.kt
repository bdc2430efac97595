/*
 * Keeps a volatile flag for whether the default network is up. It is seeded from the active
 * network at registration and then updated by the default network callback.
 */
package com.smart.analytics.sdk.core.utils

import android.net.ConnectivityManager
import android.net.Network
import com.smart.analytics.sdk.core.AnalyticsSdk

/**
 * Follows the device's default network.
 */
object NetWorkUtils {

    @Volatile
    private var netAvailable = false

    @Suppress("DEPRECATION")
    fun registerNetStatus() {
        // Without the service the flag stays false and no callback is added.
        val manager = AnalyticsSdk.app.getSystemService(ConnectivityManager::class.java) ?: return
        netAvailable = manager.activeNetworkInfo?.isConnected == true
        manager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                netAvailable = true
            }

            override fun onLost(network: Network) {
                // Losing the default network clears the flag. The next onAvailable, for this
                // network or another, sets it again.
                netAvailable = false
            }
        })
    }

    fun isNetAvailable(): Boolean = netAvailable
}
