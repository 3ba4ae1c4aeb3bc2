/*
 * Immutable pair of optional float dimensions; equality compares both, including nulls.
 */
package com.syvonix.lib.applet.model

data class KeyboardAccessoryStyle(
    val height: Float?,
    val width: Float?
)
