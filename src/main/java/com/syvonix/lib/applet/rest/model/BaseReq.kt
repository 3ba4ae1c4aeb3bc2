/*
 * Base for signed requests: each instance records the creation time and a random UUID, and
 * generateSign turns these into sign.
 */
package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.security.SignUtils

import java.util.UUID

open class BaseReq(
    var timestamp: Long = System.currentTimeMillis() / 1000,
    var uuid: String = UUID.randomUUID().toString(),
    var sign: String = ""
) {

    /**
     * sign stays empty until this runs.
     */
    open fun generateSign(sdkSecret: String, encryptionType: String) {
        sign = SignUtils.sign(
            sdkSecret,
            encryptionType,
            *arrayOf(
                "timestamp=$timestamp", // 时间戳
                "uuid=$uuid" // 随机字符串
            )
        )
    }
}
