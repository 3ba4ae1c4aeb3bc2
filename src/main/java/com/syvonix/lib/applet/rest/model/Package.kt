package com.syvonix.lib.applet.rest.model

import com.google.gson.annotations.SerializedName

/**
 * @brief 获取附件信息协议
 */

data class Package  (
    @SerializedName("fileMd5")
    val fileMd5: String?,    //md5值(当前文件的)

    @SerializedName("fileUrl")
    var fileUrl: String?,     //下载路径

    @SerializedName("filename")
    val filename:String?,   //文件路径

    @SerializedName("independent")
    val independent : Boolean?,     //是否分包

    @SerializedName("name")
    val name: String?,       //打包名称

    @SerializedName("pages")
    val pages:List<String>?,    //打包的页面

    @SerializedName("root")
    val root: String?   //包路径
)
