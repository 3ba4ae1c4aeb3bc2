package com.syvonix.lib.applet.util.extension

import org.json.JSONArray
import org.json.JSONObject

/**
 * Checks on the JSON parameters of API calls.
 */
object JsonChecker {

    /**
     * Parameters without any key are invalid.
     */
    @JvmStatic
    fun isInvalid(json: JSONObject): Boolean = json.length() == 0

    /**
     * The entries of the array as text; a null array gives an empty list.
     */
    @JvmStatic
    fun toStringList(array: JSONArray?): List<String> {
        if (array == null) {
            return emptyList()
        }
        // Each entry becomes text, e.g. the number 1 gives "1".
        return (0 until array.length()).map { array.optString(it) }
    }
}

fun JSONObject.isInvalid(): Boolean = JsonChecker.isInvalid(this)
