package com.syvonix.lib.applet.util.extension

import android.util.Base64
import java.io.File

/**
 * A url matches only with this exact lowercase prefix.
 */
private const val FIN_FILE_SCHEME = "finfile://"

/**
 * True for an applet file url ("finfile://...").
 */
fun isFinFileUrl(url: String?): Boolean = url?.startsWith(FIN_FILE_SCHEME) == true

fun File.notExists(): Boolean = !exists()

/**
 * The file's bytes as Base64 text without line breaks.
 */
fun File.toBase64(): String = Base64.encodeToString(readBytes(), Base64.NO_WRAP)

/**
 * The extension of a url or path without its query, lowercase and without the dot ("" when none).
 */
fun fileExtension(url: String): String {
    // Only the last path segment counts, so a dot in a folder name is ignored.
    val name = url.substringBefore("?").substringAfterLast("/")
    // "a/b.PNG?v=1" gives "png", "a/b" gives "", and a trailing dot as in "file." gives "".
    return if (name.contains(".")) name.substringAfterLast(".").lowercase() else ""
}
