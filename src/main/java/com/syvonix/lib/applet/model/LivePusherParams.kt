package com.syvonix.lib.applet.model

/**
 * Attributes of a live-pusher component: the push url and how it captures and sends.
 */
data class LivePusherParams(
    val url: String,
    val mode: String,
    val autopush: Boolean,
    val muted: Boolean,
    val enableCamera: Boolean,
    val autoFocus: Boolean,
    val orientation: String,
    val devicePosition: String
)
