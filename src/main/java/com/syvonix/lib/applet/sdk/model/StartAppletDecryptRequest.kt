/*
 * Wraps a single non-null info string as the only field.
 */
package com.syvonix.lib.applet.sdk.model

data class StartAppletDecryptRequest(val info: String)
