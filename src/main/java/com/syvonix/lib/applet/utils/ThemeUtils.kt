/*
 * Derives light or dark from the night bit of the configuration's uiMode. The last seen theme is
 * kept in shared preferences named after the package, and a change against it triggers
 * onThemeUpdate to the applet service. getThemeConfig picks the matching branch of a __theme__
 * JSON object, but only when auto dark adaptation is enabled. applyNightMode sets the AppCompat
 * delegate's local night mode from the same UIConfig flag.
 */
package com.syvonix.lib.applet.utils

import android.content.Context
import android.content.res.Configuration
import android.support.v7.app.AppCompatDelegate
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.lib.applet.service.AppService
import kotlin.jvm.JvmStatic
import org.json.JSONObject

object ThemeUtils {
    @JvmStatic
    fun getThemeName(context: Context): String {
        val uiMode = context.resources.configuration.uiMode
        // Infix and binds tighter than !=, so this tests the night bit; e.g. uiMode 0x21 contains
        // 0x20 and gives dark.
        return if (uiMode and Configuration.UI_MODE_NIGHT_YES != 0) {
            "dark"
        } else {
            "light"
        }
    }

    @JvmStatic
    fun getSavedThemeMode(context: Context): String {
        val sp = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
        // Returns an empty string when no theme has been saved yet, which notifyThemeChange treats
        // as the first run.
        return sp.getString("theme_mode", null) ?: ""
    }

    @JvmStatic
    fun saveThemeMode(context: Context, themeMode: String) {
        val sp = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
        sp.edit().putString("theme_mode", themeMode).apply()
    }

    @JvmStatic
    fun getThemeConfig(context: Context, config: JSONObject): JSONObject? {
        val uiConfig = FinAppDataSource.finAppConfig.uiConfig
        // A null uiConfig counts as disabled.
        if (uiConfig?.isAutoAdaptDarkMode != true) {
            return null
        }

        val theme = config.optJSONObject("__theme__") ?: return null
        return when (getThemeName(context)) {
            "light" -> theme.optJSONObject("light")
            "dark" -> theme.optJSONObject("dark")
            else -> null
        }
    }

    @JvmStatic
    fun notifyThemeChange(context: Context, appService: AppService, appConfig: AppConfig) {
        // With darkMode off, the method returns before saving, so the stored theme stays
        // unchanged.
        if (!appConfig.darkMode) {
            return
        }
        val theme = getThemeName(context)
        val savedTheme = getSavedThemeMode(context)
        // Only notify when a previously saved theme differs from the current one
        if (savedTheme.isNotEmpty() && theme != savedTheme) {
            val themeConfig = JSONObject()
            themeConfig.put("theme", theme)
            appService.sendEvent("onThemeUpdate", themeConfig.toString())
        }
        // The theme is saved on every enabled call, so the next comparison is made against the
        // latest theme.
        saveThemeMode(context, theme)
    }

    @JvmStatic
    fun isAutoAdaptDarkMode(config: FinAppConfig.UIConfig?): Boolean {
        // A null config disables adaptation, so applyNightMode then forces MODE_NIGHT_NO.
        val uiConfig = config ?: return false
        return uiConfig.isAutoAdaptDarkMode
    }

    @JvmStatic
    fun applyNightMode(delegate: AppCompatDelegate, config: FinAppConfig.UIConfig?) {
        if (isAutoAdaptDarkMode(config)) {
            delegate.setLocalNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        } else {
            delegate.setLocalNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        }
    }
}
