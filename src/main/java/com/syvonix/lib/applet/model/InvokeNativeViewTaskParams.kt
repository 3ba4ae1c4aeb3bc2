/*
 * Names a task type, an event and a native view, with an untyped data map.
 */
package com.syvonix.lib.applet.model

data class InvokeNativeViewTaskParams(
    val type: String,
    val eventName: String,
    val nativeViewId: String,
    val data: Map<String,Any>
)
