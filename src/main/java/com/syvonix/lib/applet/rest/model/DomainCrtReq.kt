/*
 * Request keyed by organId that can also carry a map from strings to ValidateDomainCrtValue, which
 * defaults to null.
 */
package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.security.SignUtils

data class DomainCrtReq(
    val organId: String,
    val validateDomainCrt: Map<String, ValidateDomainCrtValue>?
        = null
) : BaseReq() {
    /**
     * Signs only organId, timestamp and uuid in alphabetical key order, so changes to
     * validateDomainCrt leave sign unchanged.
     */
    override fun generateSign(sdkSecret: String, encryptionType: String) {
        sign = SignUtils.sign(
            sdkSecret,
            encryptionType,
            *arrayOf(
                //organId、timestamp、uuid加密
                "organId=$organId", //组织id
                "timestamp=$timestamp", //时间戳
                "uuid=$uuid" //随机字符串
            )
        )
    }
}
