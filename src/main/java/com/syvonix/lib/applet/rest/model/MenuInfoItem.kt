/*
 * One menu entry whose id, name and image come from the same-named JSON keys, each possibly null.
 */
package com.syvonix.lib.applet.rest.model

import com.google.gson.annotations.SerializedName

data class MenuInfoItem(
    @SerializedName(value = "id")
    val id: String?,
    @SerializedName(value = "name")
    val name: String?,
    @SerializedName(value = "image")
    val image: String?
)
