/*
 * Answers three Bluetooth adapter calls using the adapter fetched fresh on each call; opened is
 * the only state kept between calls. getBluetoothAdapterState fails until openBluetoothAdapter has
 * succeeded, and fails again after closeBluetoothAdapter.
 */
package com.syvonix.lib.applet.api.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.content.Context
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

/**
 * openBluetoothAdapter, closeBluetoothAdapter and getBluetoothAdapterState on the device's
 * Bluetooth adapter.
 */
class BluetoothApi(context: Context) : BaseApi(context) {

    /**
     * Per handler instance; closeBluetoothAdapter resets it without touching the adapter itself.
     */
    private var opened = false

    override fun apis(): Array<String> = arrayOf("openBluetoothAdapter", "closeBluetoothAdapter", "getBluetoothAdapterState")

    @SuppressLint("MissingPermission")
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
        when (event) {
            "openBluetoothAdapter" -> when {
                // A missing adapter, or one that is switched off, fails the call, and opened stays
                // as it was.
                adapter == null || !adapter.isEnabled -> callback.fail("$event:fail not available")
                else -> {
                    opened = true
                    callback.onSuccess(null)
                }
            }
            "closeBluetoothAdapter" -> {
                opened = false
                callback.onSuccess(null)
            }
            "getBluetoothAdapterState" -> when {
                // Once opened, available and discovering reflect the adapter at the moment of the
                // call, and both are false when the adapter is gone.
                !opened -> callback.fail("$event:fail not init")
                else -> callback.onSuccess(
                    JSONObject()
                        .put("available", adapter != null && adapter.isEnabled)
                        .put("discovering", adapter != null && adapter.isDiscovering)
                )
            }
        }
    }
}
