package com.syvonix.lib.applet.model

/**
 * Where a native view sits on its page, in page pixels; absent values are null.
 */
data class NativeViewStyle(
    val left: Float?,
    val top: Float?,
    val width: Float?,
    val height: Float?
)
