/*
 * Immutable bundle of live player fields: string options, boolean playback and pause flags, and
 * two double cache bounds; every field is required and non-null.
 */
package com.syvonix.lib.applet.model

data class LivePlayerParams(
    val src: String,
    val mode: String,
    val autoplay: Boolean,
    val muted: Boolean,
    val orientation: String,
    val objectFit: String,
    val backgroundMute: Boolean,
    val minCache: Double,
    val maxCache: Double,
    val soundMode: String,
    val autoPauseIfNavigate: Boolean,
    val autoPauseIfOpenNative: Boolean,
    val pictureInPictureMode: String
)
