package com.syvonix.lib.applet.util.extension

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.WindowManager
import com.syvonix.lib.applet.utils.ColorUtils

/**
 * Status bar and window styling of the SDK's activities.
 */
@Suppress("DEPRECATION")
object ActivityHelper {

    /**
     * The window draws its own system bar backgrounds, starting with a transparent status bar.
     */
    @JvmStatic
    fun applyWindowDefaults(activity: Activity) {
        // statusBarColor exists only from API 21; older versions keep the system's bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Without this flag the window ignores statusBarColor.
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            activity.window.statusBarColor = Color.TRANSPARENT
        }
    }

    /**
     * Status bar in the page's navigation colour, with dark icons when the text colour is dark.
     */
    @JvmStatic
    fun applyStatusBarColors(activity: Activity, textColor: Int, backgroundColor: Int) {
        // Undoes the fullscreen flag set by applyLandscapeStatusBar.
        showStatusBar(activity)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.window.statusBarColor = backgroundColor
        }
        // Light text means a dark bar, so icons stay light; dark text gets dark icons.
        setDarkIcons(activity, !ColorUtils.isLightColor(textColor))
    }

    /**
     * A custom navigation bar draws under a transparent status bar; icons are dark on a light
     * background.
     */
    @JvmStatic
    fun applyCustomStatusBar(activity: Activity, backgroundColor: Int) {
        showStatusBar(activity)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.window.statusBarColor = Color.TRANSPARENT
        }
        // Here the background decides: a light background gets dark icons.
        setDarkIcons(activity, ColorUtils.isLightColor(backgroundColor))
    }

    /**
     * In landscape the status bar is hidden.
     */
    @JvmStatic
    fun applyLandscapeStatusBar(activity: Activity) {
        // Cleared again by showStatusBar when applyStatusBarColors or applyCustomStatusBar runs.
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    /**
     * A media viewer shows on black, light icons.
     */
    @JvmStatic
    fun prepareStatusBar(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.window.statusBarColor = Color.BLACK
        }
        // Light icons on the black bar.
        setDarkIcons(activity, false)
    }

    /**
     * Once the viewer has been shown a while the system bars step aside.
     */
    @JvmStatic
    fun afterViewerShown(activity: Activity) {
        // Assigning replaces every earlier visibility flag, including the light status bar bit;
        // LAYOUT_STABLE keeps the layout from shifting as the bars hide.
        activity.window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    }

    /**
     * The system bars come back before the viewer closes.
     */
    @JvmStatic
    fun beforeBackPressed(activity: Activity) {
        // SYSTEM_UI_FLAG_VISIBLE is 0, so this also drops dark icons set before.
        activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
    }

    private fun showStatusBar(activity: Activity) {
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    private fun setDarkIcons(activity: Activity, dark: Boolean) {
        // Dark status bar icons exist only from API 23; below that the call does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val decorView = activity.window.decorView
            decorView.systemUiVisibility = if (dark) {
                decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            } else {
                // Clears only the light status bar bit and keeps the other flags.
                decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            }
        }
    }
}
