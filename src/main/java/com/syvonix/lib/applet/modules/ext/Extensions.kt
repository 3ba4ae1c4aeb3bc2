package com.syvonix.lib.applet.modules.ext

import com.syvonix.lib.applet.util.extension.NumberUtils

/**
 * The util.extension helpers under the plain-function names some callers use.
 */
fun orDefault(value: Int?, default: Int): Int = NumberUtils.orDefault(value, default)

/**
 * Delegates to NumberUtils.valueOrDefault, which decides how null or empty values are treated.
 */
fun valueOrDefault(value: String?, default: String): String = NumberUtils.valueOrDefault(value, default)

fun runAsync(block: () -> Unit) = com.syvonix.lib.applet.util.extension.runAsync(block)

/**
 * "pages/a/index.html" becomes "pages/a/index"; other text is unchanged.
 */
fun String.stripHtmlSuffix(): String = removeSuffix(".html")
