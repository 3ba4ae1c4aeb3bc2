/*
 * Immutable pair of a string key and a value of any type.
 */
package com.syvonix.lib.applet.rest.model

data class AppletInfoReqExt(
    val key: String,
    val value: Any
)
