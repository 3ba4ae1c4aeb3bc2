/*
 * Holds a framework build's SDK, version and download details, all with defaults.
 */
package com.syvonix.lib.applet.rest.model

data class FrameworkInfo(
    val sdkVer: String = "",
    val sdkPlat: String = "",
    val version: String = "",
    val downUrl: String = "",
    val downMd5: String = "",
    val sequence: Int = -1
)
