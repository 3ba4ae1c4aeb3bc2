/*
 * Scans for iBeacon advertisements with Bluetooth LE and keeps the latest reading of each beacon
 * whose UUID was asked for. startBeaconDiscovery stores the uppercase UUID filter, clears earlier
 * readings and starts one scan. The scan callback feeds onBeacon, which fills beacons. getBeacons
 * returns the stored readings at any time. stop, also run from onDestroy, ends the scan but keeps
 * the readings.
 */
package com.syvonix.lib.applet.api.hardware

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import com.syvonix.lib.applet.api.ApiHost
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * startBeaconDiscovery, stopBeaconDiscovery and getBeacons: iBeacons found by a Bluetooth LE scan,
 * kept only for the UUIDs the discovery asked for.
 */
@SuppressLint("MissingPermission")
class BeaconApi(context: Context, apiHost: ApiHost) : BaseApi(context) {

    /**
     * Keyed by uuid:major:minor, so a new reading of the same beacon replaces the old one in its
     * original position.
     */
    private val beacons = LinkedHashMap<String, JSONObject>()
    private var uuids: Set<String> = emptySet()
    /**
     * Non-null exactly while a scan runs, so it also serves as the already-started check.
     */
    private var scanCallback: ScanCallback? = null

    override fun apis(): Array<String> = arrayOf("startBeaconDiscovery", "stopBeaconDiscovery", "getBeacons")

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "startBeaconDiscovery" -> start(event, param, callback)
            "stopBeaconDiscovery" -> {
                stop()
                callback.onSuccess(null)
            }
            "getBeacons" -> callback.onSuccess(JSONObject().put("beacons", JSONArray(beacons.values)))
        }
    }

    private fun start(event: String, param: JSONObject, callback: ICallback) {
        if (scanCallback != null) {
            return callback.fail("$event:fail already start")
        }
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
        val scanner = if (adapter != null && adapter.isEnabled) adapter.bluetoothLeScanner else null
        if (scanner == null) {
            return callback.fail("$event:fail bluetooth service is unavailable")
        }
        val array = param.optJSONArray("uuids") ?: JSONArray()
        // UUIDs are uppercased to match the uppercase hex built in onBeacon; an empty or missing
        // list matches no beacon.
        uuids = (0 until array.length()).map { array.optString(it).uppercase(Locale.ROOT) }.toSet()
        beacons.clear()
        val scanCallback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                onBeacon(result)
            }
        }
        this.scanCallback = scanCallback
        scanner.startScan(scanCallback)
        callback.onSuccess(null)
    }

    /** Reads an iBeacon frame: Apple's id 0x004C, then 0x02 0x15, UUID, major, minor, tx power. */
    private fun onBeacon(result: ScanResult) {
        val data = result.scanRecord?.getManufacturerSpecificData(0x004C) ?: return
        // Fewer than 23 bytes cannot hold the header, UUID, major, minor and power byte at offsets
        // 0 to 22.
        if (data.size < 23 || data[0].toInt() != 0x02 || data[1].toInt() != 0x15) {
            return
        }
        val hex = data.copyOfRange(2, 18).joinToString("") { String.format("%02X", it) }
        // The 16 UUID bytes become 32 hex digits, split 8-4-4-4-12.
        val uuid = "${hex.substring(0, 8)}-${hex.substring(8, 12)}-${hex.substring(12, 16)}-${hex.substring(16, 20)}-${hex.substring(20)}"
        if (uuid !in uuids) {
            return
        }
        // Big-endian: bytes 0x01 and 0x02 give 258.
        val major = (data[18].toInt() and 0xFF shl 8) or (data[19].toInt() and 0xFF)
        val minor = (data[20].toInt() and 0xFF shl 8) or (data[21].toInt() and 0xFF)
        val txPower = data[22].toInt()
        // With txPower -59 and rssi -65, 10^(6/20) is about 2.0, so proximity is 2; a value below
        // 0.5 gives 1, and 4 or more gives 3.
        val accuracy = Math.pow(10.0, (txPower - result.rssi) / 20.0)
        beacons["$uuid:$major:$minor"] = JSONObject()
            .put("uuid", uuid)
            .put("major", major)
            .put("minor", minor)
            .put("proximity", if (accuracy < 0.5) 1 else if (accuracy < 4) 2 else 3)
            .put("accuracy", accuracy)
            .put("rssi", result.rssi)
    }

    private fun stop() {
        // The field is cleared before stopping, so a second stop, or an onDestroy after
        // stopBeaconDiscovery, does nothing.
        val callback = scanCallback ?: return
        scanCallback = null
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
        adapter?.bluetoothLeScanner?.stopScan(callback)
    }

    override fun onDestroy() {
        stop()
    }
}
