package com.syvonix.lib.applet.modules.report.model

/**
 * APP信息
 * */
data class CommonAppInfo(
    val app_id: String,
    val sdk_version: String
)
