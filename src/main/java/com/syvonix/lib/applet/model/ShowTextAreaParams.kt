/*
 * Holds the settings for showing a text area: limits, styles, text, placeholder, keyboard and
 * layout flags, cursor and selection.
 */
package com.syvonix.lib.applet.model

/**
 * selectionStart and selectionEnd default to -1 when a caller omits them.
 */
data class ShowTextAreaParams(
    val maxLength: Int,
    val style: Style,
    val data: String,
    val placeholder: String,
    val placeholderStyle: PlaceholderStyle,
    val adjustPosition: Boolean,
    val holdKeyboard: Boolean,
    val disableDefaultPadding: Boolean,
    val fixed: Boolean,
    val showConfirmBar: Boolean,
    val autoHeight: Boolean,
    val defaultValue: String,
    val cursor: Int,
    val selectionStart: Int = -1,
    val selectionEnd: Int = -1,
    val inputId: Long?
)
