/*
 * Builds one JSON object of device and display facts from display metrics, configuration and Build
 * on each call. getSystemInfo answers with it through the callback. getSystemInfoSync returns it
 * as a string and adds its own errMsg, because the sync path has no callback to add one.
 */
package com.syvonix.lib.applet.api.device

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject
import java.util.Locale

/**
 * getSystemInfo and getSystemInfoSync: device, screen and window sizes (in dp, as the pages
 * measure them), language and theme.
 */
class SystemInfoApi(context: Context) : BaseApi(context) {

    override fun apis(): Array<String> = arrayOf("getSystemInfo", "getSystemInfoSync")

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "getSystemInfo" -> callback.onSuccess(systemInfo())
        }
    }

    override fun invokeSync(event: String, param: JSONObject): String? {
        return when (event) {
            "getSystemInfoSync" -> systemInfo().put("errMsg", "$event:ok").toString()
            else -> null
        }
    }

    private fun systemInfo(): JSONObject {
        val resources = context.resources
        val metrics = resources.displayMetrics
        val density = metrics.density
        // The height comes from the framework dimen resource; if that is absent the height is 0,
        // and windowHeight equals screenHeight.
        val statusBarId = resources.getIdentifier("status_bar_height", "dimen", "android")
        val statusBarHeight = if (statusBarId > 0) resources.getDimensionPixelSize(statusBarId) else 0
        val locale = Locale.getDefault()
        val dark = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        // Pixel sizes are divided by density and rounded: with density 2.75, 1080 by 2400 px and a
        // 66 px status bar, the screen is 393 by 873, windowHeight (2400 - 66) / 2.75 = 848.7
        // gives 849, and statusBarHeight is 24. A fontScale of 1.15 gives fontSizeSetting 18, and
        // an empty country leaves language as, say, en_.
        return JSONObject()
            .put("brand", Build.BRAND)
            .put("model", Build.MODEL)
            .put("pixelRatio", density.toDouble())
            .put("screenWidth", Math.round(metrics.widthPixels / density))
            .put("screenHeight", Math.round(metrics.heightPixels / density))
            .put("windowWidth", Math.round(metrics.widthPixels / density))
            .put("windowHeight", Math.round((metrics.heightPixels - statusBarHeight) / density))
            .put("statusBarHeight", Math.round(statusBarHeight / density))
            .put("language", locale.language + "_" + locale.country)
            .put("system", "Android ${Build.VERSION.RELEASE}")
            .put("platform", "android")
            .put("fontSizeSetting", Math.round(16 * resources.configuration.fontScale))
            .put("theme", if (dark) "dark" else "light")
    }
}
