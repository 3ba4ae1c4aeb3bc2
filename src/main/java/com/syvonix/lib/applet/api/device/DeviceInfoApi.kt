/*
 * Answers getDeviceInfo with brand, model, Android release and a fixed platform of android, all
 * read from Build on each call.
 */
package com.syvonix.lib.applet.api.device

import android.content.Context
import android.os.Build
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

/**
 * getDeviceInfo: brand, model, system, platform and the ABI list from android.os.Build.
 */
class DeviceInfoApi(context: Context) : BaseApi(context) {

    override fun apis(): Array<String> = arrayOf("getDeviceInfo")

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        // Only the first entry of SUPPORTED_ABIS is sent, which is the most preferred ABI, or an
        // empty string if the list is empty.
        when (event) {
            "getDeviceInfo" -> callback.onSuccess(
                JSONObject()
                    .put("brand", Build.BRAND)
                    .put("model", Build.MODEL)
                    .put("system", "Android ${Build.VERSION.RELEASE}")
                    .put("platform", "android")
                    .put("abi", Build.SUPPORTED_ABIS.firstOrNull() ?: "")
            )
        }
    }
}
