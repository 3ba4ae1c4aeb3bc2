/*
 * Pairs a nullable key with a nullable value; AppletInfo.highLights holds these.
 */
package com.syvonix.lib.applet.sdk.model

data class HighLight(
    val key: String?,
    val value: String?
)
