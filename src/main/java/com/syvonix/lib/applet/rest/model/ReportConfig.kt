package com.syvonix.lib.applet.rest.model

import com.google.gson.annotations.SerializedName

/**
 * 日志上报配置
 */

data class ReportConfig (
    @SerializedName("reportable")
    val reportable: Boolean? = null, //系统日志是否开启

    @SerializedName("reportCountThreshold")
    val reportCountThreshold: Int? = null,  //单个用户日志上报最大数

    @SerializedName("reportInterval")
    val reportInterval: Int? = null, //上报间隔时间

    @SerializedName("reportMsgSizeThreshold")
    val reportMsgSizeThreshold: Int? = null, //每类日志存储上限

    @SerializedName("reportMsgTypes")
    val reportMsgTypes: List<String>? = null //日志类型
)
