/*
 * A timed, colored text entry whose time and color convert to millisecond and color-int values.
 */
package com.syvonix.lib.applet.model

import android.graphics.Color

data class DanmuItem(val time: Int, val text: String, val color: String) {
    val timeInMills: Int
        get() {
            // Seconds times 1000, so a time of 5 gives 5000.
            return time * 1000
        }

    val colorValue: Int
        get() {
            return try {
                Color.parseColor(color)
            } catch (e: Throwable) {
                // Any color string that cannot be parsed falls back to white.
                Color.WHITE
            }
        }
}
