/*
 * Response naming an applet id and its integer version.
 */
package com.syvonix.lib.applet.rest.model

data class GrayAppletVersionResp(
    val appId: String,
    val version: Int
)
