/*
 * Gson model for custom applet data, with every field nullable so that absent JSON keys come
 * through as null; each SerializedName matches its property name.
 */
package com.syvonix.lib.applet.rest.model

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

data class CustomData(
    @SerializedName("detailDescription") val detailDescription: String?,
    @SerializedName("sourceFile") val sourceFile: List<SourceFile>?,
    @SerializedName("versionDescription") val versionDescription: String?,
    @SerializedName("appRuntimeDomain") val appRuntimeDomain: AppRuntimeDomain?,
    @SerializedName("menuInfo") val menuInfo: MenuInfo?,
    @SerializedName("apiInfo") val apiInfo: List<Api>?,
    @SerializedName("extConfig") val extConfig: JsonObject?
)
