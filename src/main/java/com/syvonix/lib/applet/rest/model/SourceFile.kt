package com.syvonix.lib.applet.rest.model

import com.google.gson.annotations.SerializedName

/**
 * @brief 获取附件信息协议
 */
data class SourceFile (
    @SerializedName("name")
    val name: String?,

    @SerializedName("url")
    val url: String?,

    @SerializedName("fileMd5")
    val fileMd5: String?,

    @SerializedName("basicPackVer")
    val basicPackVer: String?,

    @SerializedName("packages")
    val packages:List<Package>?

)
