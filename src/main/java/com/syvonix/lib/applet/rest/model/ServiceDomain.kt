package com.syvonix.lib.applet.rest.model

import com.google.gson.annotations.SerializedName

/**
 * @brief 域名列表数据实体
 */

data class ServiceDomain (
    @SerializedName("download")
    val download: List<String>?,

    @SerializedName("request")
    val request: List<String>?,

    @SerializedName("socket")
    val socket: List<String>?,

    @SerializedName("upload")
    val upload: List<String>?
)
