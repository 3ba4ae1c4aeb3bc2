package com.syvonix.lib.applet.network.monitor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager

/**
 * Follows the device's connectivity in the host process: after start, isConnected is kept up to
 * date from the system's connectivity broadcasts. The receiver is registered on the application
 * context, so it lives as long as the process. name only labels the monitor.
 */
class NetworkMonitor(private val context: Context, private val name: String) {

    /**
     * Written by the receiver on the main thread and read from any thread. False until start.
     */
    @Volatile
    var isConnected: Boolean = false
        private set

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            update()
        }
    }

    private fun update() {
        // With no connectivity service, the device counts as not connected.
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        @Suppress("DEPRECATION")
        isConnected = connectivityManager?.activeNetworkInfo?.isConnected == true
    }

    fun start() {
        // Read once now, so the value is set before the first broadcast. Call once: nothing
        // unregisters the receiver.
        update()
        @Suppress("DEPRECATION")
        context.applicationContext.registerReceiver(receiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }
}
