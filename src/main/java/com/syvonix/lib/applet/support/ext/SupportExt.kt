package com.syvonix.lib.applet.support.ext

import com.syvonix.lib.applet.util.extension.replaceAppletName as replaceName

/**
 * util.extension.replaceAppletName under the package some callers import.
 */
fun String.replaceAppletName(appletText: String? = null): String =
    replaceName(appletText)

/**
 * Once the applet is ready its window gets an opaque background in place of the see-through one
 * it starts with while loading.
 */
fun android.app.Activity.applyWindowStyle() {
    // Views without their own background now show white instead of the window behind the loading
    // screen.
    window.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.WHITE))
}
