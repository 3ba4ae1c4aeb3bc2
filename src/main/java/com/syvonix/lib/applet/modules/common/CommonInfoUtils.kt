package com.syvonix.lib.applet.modules.common

import android.content.Context
import android.net.ConnectivityManager
import java.net.Inet4Address
import java.net.NetworkInterface

/**
 * Facts about the device's network: whether it is connected, whether over Wi-Fi, and its IPv4
 * address.
 */
object CommonInfoUtils {

    /**
     * Gives false when there is no connectivity service or no active network.
     */
    @Suppress("DEPRECATION")
    fun isNetworkConnected(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        return manager?.activeNetworkInfo?.isConnected == true
    }

    @Suppress("DEPRECATION")
    fun isWifi(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // Any active network other than Wi-Fi, such as mobile data, gives false.
        return manager?.activeNetworkInfo?.type == ConnectivityManager.TYPE_WIFI
    }

    /**
     * The first IPv4 address of an interface other than loopback; null when there is none.
     */
    fun getIpAddress(): String? {
        return try {
            // "First" follows the interfaces' enumeration order. IPv6 addresses are skipped, and
            // any exception while listing gives null.
            NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
                .flatMap { it.inetAddresses.toList() }
                .firstOrNull { !it.isLoopbackAddress && it is Inet4Address }
                ?.hostAddress
        } catch (e: Exception) {
            null
        }
    }
}
