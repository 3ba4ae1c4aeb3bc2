/*
 * Describes a native view to show: its ids, type, optional parameter map and optional style.
 */
package com.syvonix.lib.applet.model

data class ShowNativeViewParams(
    val id: String,
    val type: String,
    val params: Map<String, Any>?,
    val nativeViewId: String,
    val style: NativeViewStyle?
)
