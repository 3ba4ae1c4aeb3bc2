/*
 * Gathers the OS version, device identifiers, IP address and host app details into one
 * SuperviseInfo, built fresh on each call.
 */
package com.syvonix.lib.applet.supervise

import android.content.Context
import com.syvonix.lib.applet.modules.common.CommonInfoUtils
import com.syvonix.lib.applet.modules.common.DeviceIdentifier
import com.syvonix.lib.applet.modules.common.androidSystemVersion
import com.syvonix.lib.applet.modules.supervise.model.SuperviseInfo
import com.syvonix.lib.applet.utils.AppInfoUtils

class SuperviseInfoCollector(private val context: Context) {

    /**
     * A null IMEI, IP address, app name or app version becomes an empty string. The literal empty
     * strings fill SuperviseInfo's remaining positional fields. The device UUID and MAC address
     * are passed on exactly as the identifier returns them.
     */
    fun collect(): SuperviseInfo {
        val identifier = DeviceIdentifier(context)
        val packageName = context.packageName
        val osVersion = androidSystemVersion
        val imei = identifier.getImei2() ?: ""
        val deviceId = identifier.getDeviceUuid()
        val macAddress = identifier.getMacAddress()
        val ipAddress = CommonInfoUtils.getIpAddress() ?: ""
        val appName = AppInfoUtils.getAppName(context) ?: ""
        val appVersion = AppInfoUtils.getAppVersion(context) ?: ""
        return SuperviseInfo(
            osVersion,
            "",
            imei,
            deviceId,
            "",
            "",
            "",
            "",
            macAddress,
            ipAddress,
            "",
            "",
            appName,
            appVersion,
            packageName
        )
    }
}
