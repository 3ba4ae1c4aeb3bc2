/*
 * Classifies the active network into one networkType string. It reads the network's transport
 * capabilities first and, for cellular only, the legacy network subtype. networkType is public and
 * computes the value afresh on each call, and getNetworkType answers with it under the key
 * networkType.
 */
package com.syvonix.lib.applet.api.device

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.telephony.TelephonyManager
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

/**
 * getNetworkType: "wifi", "2g", "3g", "4g", "5g", "ethernet", "unknown" or "none", read from the
 * connectivity service.
 */
class NetworkApi(context: Context) : BaseApi(context) {

    override fun apis(): Array<String> = arrayOf("getNetworkType")

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "getNetworkType" -> callback.onSuccess(JSONObject().put("networkType", networkType()))
        }
    }

    /** Also the networkType of the onNetworkStatusChange event. */
    @Suppress("DEPRECATION")
    fun networkType(): String {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, getNetworkCapabilities returns null, which is reported as none.
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return "none"
        return when {
            // Check order decides ties: a network with both Wi-Fi and cellular transport reports
            // wifi, and any transport other than these three reports unknown.
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ->
                when (manager.activeNetworkInfo?.subtype) {
                    TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE,
                    TelephonyManager.NETWORK_TYPE_CDMA, TelephonyManager.NETWORK_TYPE_1xRTT,
                    TelephonyManager.NETWORK_TYPE_IDEN -> "2g"
                    TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_EVDO_0,
                    TelephonyManager.NETWORK_TYPE_EVDO_A, TelephonyManager.NETWORK_TYPE_HSDPA,
                    TelephonyManager.NETWORK_TYPE_HSUPA, TelephonyManager.NETWORK_TYPE_HSPA,
                    TelephonyManager.NETWORK_TYPE_EVDO_B, TelephonyManager.NETWORK_TYPE_EHRPD,
                    TelephonyManager.NETWORK_TYPE_HSPAP -> "3g"
                    TelephonyManager.NETWORK_TYPE_LTE -> "4g"
                    TelephonyManager.NETWORK_TYPE_NR -> "5g"
                    else -> "unknown"
                }
            else -> "unknown"
        }
    }
}
