/*
 * Nullable video settings; videoPlayerId is fixed, and the other four fields are mutable.
 */
package com.syvonix.lib.applet.model

data class WebRTCVideoParams(
    var domId: String?,
    var muted: Boolean?,
    var position: Position?,
    var src: String?,
    val videoPlayerId: String?
)
