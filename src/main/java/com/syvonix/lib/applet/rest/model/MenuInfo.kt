/*
 * Menu response whose JSON "list" key holds the items and may be null.
 */
package com.syvonix.lib.applet.rest.model

import com.google.gson.annotations.SerializedName

data class MenuInfo(
    @SerializedName(value = "list")
    val list: List<MenuInfoItem>?
)
