package com.syvonix.lib.applet.util.extension

/**
 * Puts the host's own word for "applet" ([appletText], from FinAppConfig.appletText) in place of
 * "小程序" / "applet" / "Applet"; a null or blank [appletText] leaves the text as it is.
 */
fun String.replaceAppletName(appletText: String? = null): String {
    // Blank counts as unset, so "  " does not wipe the word out.
    if (appletText.isNullOrBlank()) {
        return this
    }
    return replace("小程序", appletText)
        .replace("Applet", appletText.replaceFirstChar { it.uppercaseChar() })
        .replace("applet", appletText)
}

/**
 * Same as replaceAppletName.
 */
fun String.replaceAppletText(appletText: String? = null): String = replaceAppletName(appletText)

fun String.replaceAppletPlaceholder(appletText: String? = null): String = replaceAppletName(appletText)
