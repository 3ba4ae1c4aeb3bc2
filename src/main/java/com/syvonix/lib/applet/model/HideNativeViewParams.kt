/*
 * Carries only the id of the native view to hide.
 */
package com.syvonix.lib.applet.model

data class HideNativeViewParams(
    val nativeViewId: String
)
