/*
 * Fixed id paired with replaceable params; equality compares both fields.
 */
package com.syvonix.lib.applet.model

data class WebRTCAudio(val id: String, var params: WebRTCAudioParams)
