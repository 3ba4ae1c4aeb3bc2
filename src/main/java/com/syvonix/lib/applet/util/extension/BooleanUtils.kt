package com.syvonix.lib.applet.util.extension

/**
 * Null-safe boolean check for Java callers.
 */
object BooleanUtils {

    /**
     * Null counts as false.
     */
    @JvmStatic
    fun orFalse(value: Boolean?): Boolean = value == true
}
