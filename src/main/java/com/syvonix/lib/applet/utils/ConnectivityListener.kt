package com.syvonix.lib.applet.utils

/**
 * Told when the network comes or goes; networkType is "wifi", "unknown" or "none".
 */
interface ConnectivityListener {
    fun onNetworkChanged(isConnected: Boolean, networkType: String)
}
