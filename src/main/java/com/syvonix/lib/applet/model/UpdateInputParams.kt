/*
 * Carries an update to one input: inputId is its only non-null field, and no field has a default,
 * so every argument must be passed.
 */
package com.syvonix.lib.applet.model

data class UpdateInputParams(
    val value: String?,
    val type: String?,
    val placeholderStyle: PlaceholderStyle?,
    val inputId: Long,
    val confirmType: String?,
    val confirmHold: Boolean?,
    val holdKeyboard: Boolean?,
    val adjustPosition: Boolean?,
    val password: Boolean?,
    val style: Style?,
    val cursor: Int?,
    val webviewId: Int?
)
