package com.syvonix.lib.applet.utils

import android.graphics.Color

/**
 * Colours as applets write them: "#rgb", "#rrggbb", "#aarrggbb" or a colour name.
 */
object ColorUtils {

    /**
     * "#rgb" is widened to "#rrggbb"; text that is no colour gives transparent (0).
     */
    @JvmStatic
    fun parseColor(color: String?): Int {
        if (color.isNullOrBlank()) {
            return Color.TRANSPARENT
        }
        var text = color.trim()
        // Only the 4-character form is widened; "#argb" stays as it is, parseColor rejects it, and
        // it becomes transparent.
        if (text.length == 4 && text.startsWith("#")) {
            // Example: "#f0a" becomes "#ff00aa".
            text = "#" + text.substring(1).map { "$it$it" }.joinToString("")
        }
        return try {
            Color.parseColor(text)
        } catch (e: IllegalArgumentException) {
            Color.TRANSPARENT
        }
    }

    /**
     * A colour is light when its perceived brightness (ITU-R BT.601 weights) is above half.
     */
    @JvmStatic
    fun isLightColor(color: Int): Boolean {
        val brightness = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)
        // Example: grey #808080 weighs exactly 128 and counts as light; #7f7f7f weighs 127 and
        // does not.
        return brightness >= 128
    }
}
