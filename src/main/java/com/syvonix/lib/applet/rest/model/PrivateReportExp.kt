package com.syvonix.lib.applet.rest.model

/**
 * 安全审计上报内容商户验证号明文exp
 */

class PrivateReportExp (
    private val deviceUuid: String
)
