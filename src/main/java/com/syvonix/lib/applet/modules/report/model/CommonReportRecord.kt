package com.syvonix.lib.applet.modules.report.model

/**
 * 小程序上报通用数据结构
 * */
data class CommonReportRecord(
    val app_info: CommonAppInfo,
    val device_info: CommonDeviceInfo,
    val env_info: EnvInfo,
    val extend_info: ExtendInfo = ExtendInfo()
)
