/*
 * Key and value entry serialized into the request's signed confList.
 */
package com.syvonix.lib.applet.rest.model

data class AppletInfoReqConf(
    val key: String,
    val value: Any
)
