/*
 * Immutable value holder for an element's size, position, font, colors, text alignment and
 * per-corner radii, with generated equality and copy.
 */
package com.syvonix.lib.applet.model

/**
 * Only the four corner radii are nullable and default to 0F, so callers may omit them.
 */
data class Style(
    val width: Float,
    val height: Float,
    val left: Float,
    val top: Float,
    val fontFamily: String,
    val fontSize: Float,
    val fontWeight: String,
    val color: String,
    val backgroundColor: String,
    val marginBottom: Float,
    val textAlign: String,
    val borderTopLeftRadius: Float? = 0F,
    val borderTopRightRadius: Float? = 0F,
    val borderBottomLeftRadius: Float? = 0F,
    val borderBottomRightRadius: Float? = 0F
)
