/*
 * Immutable holder of text-area update settings: inputId is the only non-null field, and every
 * other setting may be null.
 */
package com.syvonix.lib.applet.model

data class UpdateTextAreaParams(
    val value: String?,
    val placeholderStyle: PlaceholderStyle?,
    val inputId: Long,
    val adjustPosition: Boolean?,
    val style: Style?,
    val holdKeyboard: Boolean?,
    val disableDefaultPadding: Boolean?,
    val fixed: Boolean?,
    val showConfirmBar: Boolean?,
    val autoHeight: Boolean?,
    val defaultValue: String?
)
