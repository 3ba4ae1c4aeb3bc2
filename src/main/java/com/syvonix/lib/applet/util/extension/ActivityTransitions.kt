/*
 * Every helper reads the given context's resources at call time, so the results follow the current
 * configuration and display. System bar heights are looked up by name among the platform's
 * dimension resources.
 */
package com.syvonix.lib.applet.util.extension

import android.annotation.SuppressLint
import android.content.Context
import android.widget.Toast

/**
 * Screen facts (orientation, width, system bar heights), dp to pixels and short toasts.
 * getScreenOrientation is getOrientation, dp2px is DensityUtil.dp2px, toast is showToast.
 */
object ActivityTransitions {

    /**
     * Configuration.ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE.
     */
    @JvmStatic
    fun getOrientation(context: Context): Int = context.resources.configuration.orientation

    @JvmStatic
    fun getScreenOrientation(context: Context): Int = getOrientation(context)

    @JvmStatic
    fun getScreenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

    @JvmStatic
    fun getStatusBarHeight(context: Context): Int = systemDimension(context, "status_bar_height")

    @JvmStatic
    fun getNavigationBarHeight(context: Context): Int = systemDimension(context, "navigation_bar_height")

    @JvmStatic
    fun dp2px(context: Context, dp: Number): Int = DensityUtil.dp2px(context, dp)

    @JvmStatic
    fun showToast(context: Context, text: String) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    }

    @JvmStatic
    fun showToast(context: Context, resId: Int) {
        // The resource id is resolved to text first, so both overloads show the same short toast.
        showToast(context, context.getString(resId))
    }

    @JvmStatic
    fun toast(context: Context, resId: Int) = showToast(context, resId)

    @SuppressLint("DiscouragedApi", "InternalInsetResource")
    private fun systemDimension(context: Context, name: String): Int {
        // getIdentifier returns 0 when the platform defines no such dimension, and that becomes a
        // height of 0.
        val id = context.resources.getIdentifier(name, "dimen", "android")
        return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
    }
}
