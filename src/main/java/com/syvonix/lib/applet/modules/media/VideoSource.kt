package com.syvonix.lib.applet.modules.media

/**
 * Pairs a type label with a source value of any type.
 */
data class VideoSource<T>(
    val type: String,
    val source: T
)
