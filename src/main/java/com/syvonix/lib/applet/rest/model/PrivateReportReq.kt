/*
 * Pairs an audit record with its exp and refreshes the inherited timestamp, uuid and signature
 * together.
 */
package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.modules.report.model.PrivateReportRecord
import java.util.UUID

/**
 * 安全审计上报协议
 */

data class PrivateReportReq (
    val data: PrivateReportRecord,
    val exp: PrivateReportExp
): BaseReq(){
    fun resetData(sdkSecret: String, encryptionType: String) {
        // Whole seconds, so 1700000000123 ms becomes 1700000000.
        timestamp = System.currentTimeMillis() / 1000
        uuid = UUID.randomUUID().toString()
        // Runs last, so signing sees the new timestamp and uuid.
        generateSign(sdkSecret, encryptionType)
    }
}
