/*
 * Gson model of an applet's runtime domains: service, business, whitelist and blacklist entries,
 * each null when missing.
 */
package com.syvonix.lib.applet.rest.model

import com.google.gson.annotations.SerializedName

data class AppRuntimeDomain(
    @SerializedName("service")
    val service: ServiceDomain?,
    @SerializedName("business")
    val business: Domain?,
    @SerializedName("whitelist")
    val whitelist: Domain?,
    @SerializedName("blacklist")
    val blacklist: Domain?
)
