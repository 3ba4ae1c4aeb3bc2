/*
 * Vibrates for a fixed length per event, 15 ms for vibrateShort and 400 ms for vibrateLong,
 * through the deprecated single-duration vibrate call.
 */
package com.syvonix.lib.applet.api.device

import android.content.Context
import android.os.Vibrator
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

/**
 * vibrateShort (15 ms) and vibrateLong (400 ms) through the vibrator service.
 */
class VibrateApi(context: Context) : BaseApi(context) {

    override fun apis(): Array<String> = arrayOf("vibrateShort", "vibrateLong")

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "vibrateShort" -> vibrate(15L, callback)
            "vibrateLong" -> vibrate(400L, callback)
        }
    }

    @Suppress("DEPRECATION")
    private fun vibrate(milliseconds: Long, callback: ICallback) {
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        // A missing vibrator service, or a device without a vibrator, fails the call instead of
        // answering ok.
        if (vibrator == null || !vibrator.hasVibrator()) {
            callback.onFail()
            return
        }
        vibrator.vibrate(milliseconds)
        callback.onSuccess(null)
    }
}
