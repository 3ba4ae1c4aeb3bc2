package com.syvonix.lib.applet.utils

import org.json.JSONObject

/**
 * Every key with its value as text.
 */
fun JSONObject.toMap(): Map<String, String> =
    keys().asSequence().associateWith { optString(it) }
