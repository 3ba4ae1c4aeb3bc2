/*
 * A forwarding alias for replaceAppletName, and a short toast shown from any Context.
 */
package com.syvonix.lib.applet.common.ext

import android.content.Context
import android.widget.Toast
import com.syvonix.lib.applet.util.extension.replaceAppletName

/**
 * util.extension.replaceAppletName under the name some callers use.
 */
fun String.replaceAppletText(appletText: String? = null): String = replaceAppletName(appletText)

fun Context.toast(text: String) {
    Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
}
