/*
 * Groups app and device info, events, report time and string-keyed extras into one report record.
 */
package com.syvonix.lib.applet.modules.report.model

data class PrivateReportRecord(
        val app_info: AppInfo,
        // 设备信息
        val device_info: DeviceInfo,
        // 行为数据列表
        val events: List<Event<Any>>,
        // 上报时间
        val report_time: Long,
        // 扩展信息，以 K-V
        val extend_info: Map<String, Any>
)
