/*
 * Nullable audio settings; audioPlayerId is fixed, while domId, muted and src are mutable.
 */
package com.syvonix.lib.applet.model

data class WebRTCAudioParams(
    val audioPlayerId: String?,
    var domId: String?,
    var muted: Boolean?,
    var src: String?
)
