/*
 * Immutable value pairing a string id and a numeric input id with an optional style.
 */
package com.syvonix.lib.applet.model

data class KeyboardAccessoryParams(
    val id: String,
    val inputId: Long,
    val style: KeyboardAccessoryStyle?
)
