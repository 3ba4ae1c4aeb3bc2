/*
 * Generic reply envelope; isOk needs errcode "OK" and non-null data, so OK without data fails.
 */
package com.syvonix.lib.applet.rest.model

data class ApiResponse<out T>(val errcode: String, val error: String, val data: T?, val hashcode: String? = null) {
    val errMsg: String
            get() = "errcode : $errcode error : $error"

    fun isOk(): Boolean {
        return errcode == "OK" && data != null
    }
}
