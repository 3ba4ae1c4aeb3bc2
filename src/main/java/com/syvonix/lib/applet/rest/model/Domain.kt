/*
 * Gson model whose domains list is null when the key is absent.
 */
package com.syvonix.lib.applet.rest.model

import com.google.gson.annotations.SerializedName

data class Domain(
    @SerializedName("domains") val domains: List<String>?
)
