/*
 * Wraps bitmaps as drawables and renders either a web view or a whole activity window into a new
 * ARGB_8888 bitmap of the same size.
 */
package com.syvonix.lib.applet.utils

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.webkit.WebView

object BitmapLoader {

    @JvmStatic
    fun bitmapToDrawable(context: Context, bitmap: Bitmap): Drawable? {
        return BitmapDrawable(context.resources, bitmap)
    }

    /**
     * Draws the web view, or the whole window when fullscreen, into a new bitmap of its size.
     */
    @JvmStatic
    fun capture(activity: Activity, webView: WebView, fullscreen: Boolean): Bitmap {
        val view: View = if (fullscreen) activity.window.decorView else webView
        // Each size is raised to at least 1 because createBitmap throws on a zero width or height,
        // so a view not yet laid out gives a 1×1 blank bitmap.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap
    }
}
