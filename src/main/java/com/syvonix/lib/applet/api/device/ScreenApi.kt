/*
 * Reads and writes brightness through the activity window's layout attributes and toggles its
 * keep-screen-on flag, so every change applies to this window only.
 */
package com.syvonix.lib.applet.api.device

import android.app.Activity
import android.provider.Settings
import android.view.WindowManager
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

/**
 * Screen brightness (0..1) and keep-screen-on of the applet's window.
 */
class ScreenApi(private val activity: Activity) : BaseApi(activity) {

    override fun apis(): Array<String> = arrayOf("setScreenBrightness", "getScreenBrightness", "setKeepScreenOn")

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "setScreenBrightness" -> {
                // A missing or non-numeric value comes back as NaN and fails along with
                // out-of-range values; 0.5 passes and becomes 0.5f.
                val value = param.optDouble("value", Double.NaN)
                if (value.isNaN() || value < 0 || value > 1) {
                    callback.onFail()
                    return
                }
                val attributes = activity.window.attributes
                attributes.screenBrightness = value.toFloat()
                // The attributes must be assigned back before the window applies the new
                // brightness.
                activity.window.attributes = attributes
                callback.onSuccess(null)
            }
            "getScreenBrightness" -> {
                var value = activity.window.attributes.screenBrightness
                // A window that never set its own brightness follows the system setting (0..255).
                if (value < 0) {
                    // For example, a system setting of 128 gives about 0.502; when the setting
                    // cannot be read, the default of 255 gives 1.0.
                    value = Settings.System.getInt(activity.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 255) / 255f
                }
                callback.onSuccess(JSONObject().put("value", value.toDouble()))
            }
            "setKeepScreenOn" -> {
                // A missing keepScreenOn reads as false, so the flag is cleared.
                if (param.optBoolean("keepScreenOn")) {
                    activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                } else {
                    activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }
                callback.onSuccess(null)
            }
        }
    }
}
