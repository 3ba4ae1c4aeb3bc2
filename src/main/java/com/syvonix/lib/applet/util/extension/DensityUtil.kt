package com.syvonix.lib.applet.util.extension

import android.content.Context
import android.view.View
import kotlin.math.roundToInt

/**
 * dp and sp to pixels for the display of a context (or of a view's context), rounded to whole
 * pixels. dp2Px and dpToPx are the same conversion under the names some callers use.
 */
object DensityUtil {

    /**
     * Rounded, e.g. 16dp at density 2.75 gives 44px and 1dp at 1.5 gives 2px.
     */
    @JvmStatic
    fun dp2px(context: Context, dp: Number): Int =
        (dp.toFloat() * context.resources.displayMetrics.density).roundToInt()

    @JvmStatic
    fun dp2px(view: View, dp: Number): Int = dp2px(view.context, dp)

    @JvmStatic
    fun dp2Px(context: Context, dp: Number): Int = dp2px(context, dp)

    @JvmStatic
    fun dpToPx(context: Context, dp: Number): Int = dp2px(context, dp)

    @JvmStatic
    fun dpToPx(view: View, dp: Number): Int = dp2px(view.context, dp)

    /**
     * scaledDensity includes the user's font scale: 14sp at 2.3 is 32.2, so 32px.
     */
    @JvmStatic
    fun sp2px(context: Context, sp: Number): Int =
        (sp.toFloat() * context.resources.displayMetrics.scaledDensity).roundToInt()
}

fun Context.dp2px(dp: Number): Int = DensityUtil.dp2px(this, dp)

fun View.dp2px(dp: Number): Int = DensityUtil.dp2px(this, dp)

fun Context.sp2px(sp: Number): Int = DensityUtil.sp2px(this, sp)

fun View.sp2px(sp: Number): Int = DensityUtil.sp2px(context, sp)

fun Context.dpToPx(dp: Number): Int = DensityUtil.dp2px(this, dp)

/**
 * Same as dp2px with the number as receiver.
 */
fun Number.dpToPxRound(context: Context): Int = DensityUtil.dp2px(context, this)
