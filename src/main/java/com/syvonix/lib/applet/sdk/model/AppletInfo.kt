/*
 * Holds one applet's fields, all nullable, including a list of HighLight key-value pairs.
 */
package com.syvonix.lib.applet.sdk.model

data class AppletInfo(
    val appId: String?,
    val appName: String?,
    val desc: String?,
    val highLights: List<HighLight>?,
    val logo: String?,
    val organName: String?,
    val pageUrl: String?,
    val showText: String?
)
