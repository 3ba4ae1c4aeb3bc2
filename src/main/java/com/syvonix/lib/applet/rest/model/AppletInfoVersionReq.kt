/*
 * Request carrying appId, version and userId, whose signature covers these three fields plus the
 * timestamp and uuid inherited from BaseReq.
 */
package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.security.SignUtils

data class AppletInfoVersionReq(
    val appId: String,
    val version: Int,
    val userId: String) : BaseReq() {
    /**
     * Overrides the base signature with five name=value strings in alphabetical key order, and the
     * result replaces sign, so call it after all fields are final.
     */
    override fun generateSign(sdkSecret: String, encryptionType: String) {
        sign = SignUtils.sign(
            sdkSecret,
            encryptionType,
            *arrayOf(
                //appId、timestamp、userId、uuid,version加密
                "appId=$appId", //appId
                "timestamp=$timestamp", //时间戳
                "userId=$userId", //用户id
                "uuid=$uuid", //随机字符串
                "version=$version"
            )
            )
    }
}
