/*
 * Collects device identifiers: IMEI/MEID, the Wi-Fi MAC address and a persisted random UUID,
 * choosing a strategy by SDK level. getImei2 dispatches to the legacy deviceId, a SystemProperties
 * reflection read, or TelephonyManager.getImei. The two map-producing paths feed joinImeis, which
 * checks for 15-character IMEIs and merges them with ';'. getMacAddress dispatches similarly among
 * WifiManager, a shell read of wlan0's sysfs address and NetworkInterface. Without
 * READ_PHONE_STATE the map paths return null, and they request the permission when the context is
 * an Activity.
 */
package com.syvonix.lib.applet.modules.common

import android.Manifest
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import android.telephony.TelephonyManager
import com.syvonix.lib.applet.core.extensions.unwrap
import com.syvonix.lib.applet.modules.permission.checkPermissions
import com.syvonix.lib.applet.modules.permission.isPermissionGranted
import com.syvonix.lib.applet.utils.PreferenceDelegate
import java.io.IOException
import java.io.InputStreamReader
import java.io.LineNumberReader
import java.lang.reflect.InvocationTargetException
import java.net.NetworkInterface
import java.util.Collections
import java.util.HashMap
import java.util.Locale
import java.util.UUID

/**
 * System services come from the application context, while permission checks, requests and
 * preferences use the context as given.
 */
internal class DeviceIdentifier(private val context: Context) {

    private val telephonyManager by lazy { context.applicationContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager }
    private val wifiManager by lazy { context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager }

    // Persisted under the "deviceId" preference key
    private var mDeviceId: String by PreferenceDelegate(context, "deviceId", "")

    /**
     * Returns null without READ_PHONE_STATE. Otherwise "ril.gsm.imei" is split on commas, so "A,B"
     * gives imei1=A and imei2=B, and "A" gives imei1=A with imei2 taken from getDeviceId(1).
     */
    private fun readImeiBySystemProperties(): Map<String, String?>? {
        return if (context.isPermissionGranted(Manifest.permission.READ_PHONE_STATE)) {
            val imeiMap = HashMap<String, String?>()
            try {
                val properties = Class.forName("android.os.SystemProperties")
                val get = properties.getMethod("get", String::class.java, String::class.java)
                val imeis = get.invoke(null, "ril.gsm.imei", "") as? String
                val meid = get.invoke(null, "ril.cdma.meid", "") as? String
                imeiMap["meid"] = meid
                if (imeis.isNullOrBlank()) {
                    // 为空 使用通用api获取
                    imeiMap["imei1"] = telephonyManager.getDeviceId(0)
                    imeiMap["imei2"] = telephonyManager.getDeviceId(1)
                } else {
                    val split = imeis.split(",".toRegex())
                    if (split.isNotEmpty()) {
                        imeiMap["imei1"] = split[0]
                        if (split.size > 1) {
                            // 存在 imei2，使用反射直接获取
                            imeiMap["imei2"] = split[1]

                        } else {
                            // 不存在 imei2，使用通用api获取
                            imeiMap["imei2"] = telephonyManager.getDeviceId(1)
                        }
                    } else {
                        //分割不到，使用通用api获取
                        imeiMap["imei1"] = telephonyManager.getDeviceId(0)
                        imeiMap["imei2"] = telephonyManager.getDeviceId(1)
                    }
                }
            } catch (e: ClassNotFoundException) {
                e.printStackTrace()
            } catch (e: NoSuchMethodException) {
                e.printStackTrace()
            } catch (e: IllegalAccessException) {
                e.printStackTrace()
            } catch (e: InvocationTargetException) {
                e.printStackTrace()
            }
            // Returned even after a caught reflection failure, so the map may be empty or partial;
            // joinImeis turns an empty map or a blank imei1 into null.
            imeiMap
        } else {
            // A permission request needs an Activity; for any other context the method just
            // returns null.
            if (context is Activity) {
                context.checkPermissions(Manifest.permission.READ_PHONE_STATE)
            }
            null
        }
    }

    /**
     * Reached from getImei2 only below API 23; any exception, such as a denied permission, yields
     * null.
     */
    @SuppressLint("HardwareIds", "MissingPermission")
    @TargetApi(Build.VERSION_CODES.N_MR1)
    private fun getDeviceIdLegacy(): String? {
        return try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                telephonyManager.deviceId
            } else {
                null
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    @SuppressLint("HardwareIds", "MissingPermission")
    @TargetApi(Build.VERSION_CODES.O)
    private fun collectImeiMap(): Map<String, String?>? {
        return if (context.isPermissionGranted(Manifest.permission.READ_PHONE_STATE)) {
            val imeiMap = HashMap<String, String?>()
            try {
                val imei1 = telephonyManager.getImei(0)
                val imei2 = telephonyManager.getImei(1)
                // When both slots are blank, the MEID goes into imei1 and imei2 stays absent, so
                // joinImeis returns the MEID on its own if it is non-blank.
                if (imei1.isNullOrBlank() && imei2.isNullOrBlank()) {
                    val meid = telephonyManager.meid
                    imeiMap["imei1"] = meid
                } else {
                    imeiMap["imei1"] = imei1
                    imeiMap["imei2"] = imei2
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            imeiMap
        } else {
            if (context is Activity) {
                context.checkPermissions(Manifest.permission.READ_PHONE_STATE)
            }

            null
        }
    }

    @SuppressLint("HardwareIds")
    private fun readWlanMacFromShell(): String? {
        try {
            // Returns the first line of output, trimmed; returns null if there is no output or an
            // IOException occurs.
            val process = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address")
            val lnr = LineNumberReader(InputStreamReader(process.inputStream))
            var line: String? = ""

            while (line != null) {
                line = lnr.readLine()
                if (line != null) {
                    return line.trim { it <= ' ' }
                }
            }
        } catch (ex: IOException) {
            ex.printStackTrace()
            return null
        }

        return null
    }

    /**
     * Get the mac for 6.0 lower devices
     */
    @SuppressLint("HardwareIds", "MissingPermission")
    @TargetApi(Build.VERSION_CODES.M)
    private fun getWifiMacAddress(): String? {
        return try {
            wifiManager.connectionInfo?.macAddress?.uppercase(Locale.getDefault())
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Get the mac for 7.0 above devices
     */
    private fun getMacFromNetworkInterface(): String {
        try {
            for (networkInterface in Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // 获取wifi的MAC地址
                if (networkInterface.name.equals("wlan0", ignoreCase = true)) {
                    // An interface without a hardware address returns "" at once, without checking
                    // the remaining interfaces.
                    val addr = networkInterface.hardwareAddress ?: return ""
                    val buf = StringBuilder()
                    for (b in addr) {
                        // Each byte becomes two uppercase hex digits and a colon, so bytes 0x0A
                        // and 0xFF give "0A:FF:", and the trailing colon is then removed to give
                        // "0A:FF".
                        buf.append(String.format("%02X:", b))
                    }
                    if (buf.isNotBlank()) {
                        buf.deleteCharAt(buf.length - 1)
                    }
                    return buf.toString()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }

    fun getMacAddress(): String? {
        // API 22 and below use WifiManager, API 23 uses the shell read, and later levels use
        // NetworkInterface; only the last returns "" rather than null on failure.
        return when (Build.VERSION.SDK_INT) {
            in 1..22 -> getWifiMacAddress()
            in 23..23 -> readWlanMacFromShell()
            else -> getMacFromNetworkInterface()
        }
    }

    @SuppressLint("HardwareIds")
    fun getDeviceUuid(): String {
        // The UUID is generated once and written through the preference delegate, so later calls
        // read the stored value.
        if (mDeviceId.isBlank()) {
            mDeviceId = UUID.randomUUID().toString().uppercase()
        }

        return mDeviceId
    }

    @SuppressLint("HardwareIds", "NewApi")
    fun getImei2(): String? {
        // API 22 and below return the raw deviceId, API 23–25 use the SystemProperties map, and
        // later levels use getImei; both map paths pass through joinImeis.
        return when (Build.VERSION.SDK_INT) {
            in 1..22 -> getDeviceIdLegacy()
            in 23..25 -> joinImeis(readImeiBySystemProperties())
            else -> joinImeis(collectImeiMap())
        }
    }

    /**
     * @return 如果设备唯一识别码超过1个, 设备唯一识别码之间用';'分隔
     */
    private fun joinImeis(imeiMap: Map<String, String?>?): String? {
        if (imeiMap == null || imeiMap.isEmpty()) {
            return null
        }

        // With two valid 15-character values the result is "imei1;imei2". If only imei2 is valid,
        // it replaces imei1. Otherwise imei1 is returned unchanged, as it is when imei2 is null.
        var imei1 = imeiMap["imei1"]
        if (imei1.isNullOrBlank()) {
            return null
        }
        val imei2 = imeiMap["imei2"]
        if (imei2 != null) {
            val imei1Valid = isValidImei(imei1)
            val imei2Valid = isValidImei(imei2)
            if (imei1Valid && imei2Valid) {
                imei1 = if (imei1.trimmedLength() > imei2.trimmedLength()) {
                    imei2 + ";" + imei1
                } else {
                    imei1 + ";" + imei2
                }
            } else if (!imei1Valid && imei2Valid) {
                imei1 = imei2
            }
        }
        return imei1
    }

    /**
     * Length is counted after trimming, so a padded 15-character value passes; the characters
     * themselves are not checked as digits.
     */
    private fun isValidImei(imei: String?): Boolean {
        if (imei.isNullOrBlank()) {
            return false
        }

        // 正常的imei是15位
        return imei.trimmedLength() == 15
    }

    /**
     * Trims characters at or below a space before measuring, and a null receiver hands a null
     * length to unwrap.
     */
    private fun String?.trimmedLength() = this?.trim { it <= ' ' }?.length.unwrap()

    internal companion object Defaults

}
