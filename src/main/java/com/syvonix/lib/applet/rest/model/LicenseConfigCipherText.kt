/*
 * Holds encrypted config text from the JSON key configCiphertext, defaulting to empty.
 */
package com.syvonix.lib.applet.rest.model

import com.google.gson.annotations.SerializedName

data class LicenseConfigCipherText(
    @SerializedName("configCiphertext")
    val configCipherText: String = ""
)
