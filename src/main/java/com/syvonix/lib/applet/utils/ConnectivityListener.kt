package com.syvonix.lib.applet.utils

/**
 * Told when the network comes or goes; networkType is as getNetworkType answers it ("none" when not connected).
 */
interface ConnectivityListener {
    /**
     * A loss gives isConnected false together with "none".
     */
    fun onNetworkChanged(isConnected: Boolean, networkType: String)
}
