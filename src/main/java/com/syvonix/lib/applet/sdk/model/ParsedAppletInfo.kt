/*
 * Wraps only a nullable appId, with no other fields or behaviour.
 */
package com.syvonix.lib.applet.sdk.model

data class ParsedAppletInfo(val appId: String?)
