package com.syvonix.lib.applet.api.hardware

import android.content.Context
import android.net.wifi.WifiManager
import com.syvonix.lib.applet.api.ApiHost
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

/**
 * startWifi, stopWifi and getConnectedWifi through the Wi-Fi service.
 */
class WifiApi(context: Context, apiHost: ApiHost) : BaseApi(context) {

    private var started = false

    override fun apis(): Array<String> = arrayOf("startWifi", "stopWifi", "getConnectedWifi")

    @Suppress("DEPRECATION")
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            ?: return callback.fail("$event:fail wifi not available")
        when (event) {
            "startWifi" -> {
                started = true
                callback.onSuccess(null)
            }
            "stopWifi" -> {
                started = false
                callback.onSuccess(null)
            }
            "getConnectedWifi" -> {
                if (!started) {
                    return callback.fail("$event:fail not init")
                }
                if (!wifiManager.isWifiEnabled) {
                    return callback.fail("$event:fail wifi is disabled")
                }
                val info = wifiManager.connectionInfo
                if (info == null || info.networkId == -1) {
                    return callback.fail("$event:fail no wifi is connected")
                }
                val wifi = JSONObject()
                    .put("SSID", info.ssid.removeSurrounding("\""))
                    .put("BSSID", info.bssid)
                    .put("signalStrength", WifiManager.calculateSignalLevel(info.rssi, 100))
                    .put("frequency", info.frequency)
                callback.onSuccess(JSONObject().put("wifi", wifi))
            }
        }
    }
}
