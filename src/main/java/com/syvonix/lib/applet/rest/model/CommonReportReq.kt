/*
 * Sends one CommonReportRecord plus exp, which defaults to CommonReportExp(), signed by BaseReq's
 * rule.
 */
package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.modules.report.model.CommonReportRecord

data class CommonReportReq(
    val data: CommonReportRecord,
    val exp: CommonReportExp = CommonReportExp()
) : BaseReq()
