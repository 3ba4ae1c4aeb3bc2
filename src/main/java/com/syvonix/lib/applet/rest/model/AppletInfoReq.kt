/*
 * Applet info request that signs its own fields with the SDK secret.
 */
package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.security.SignUtils
import com.syvonix.lib.applet.modules.common.gSon

data class AppletInfoReq(
    val apiServer: String,
    val codeId: String,
    val confList: List<AppletInfoReqConf>,
    val extList: List<AppletInfoReqExt>,
    val type: String
) : BaseReq() {

    /**
     * Signs key=value strings in alphabetical key order, with both lists as JSON from the shared
     * Gson; timestamp and uuid are inherited. The result replaces sign, so call this after all
     * fields are final.
     */
    override fun generateSign(sdkSecret: String, encryptionType: String) {
        this.sign = SignUtils.sign(
            sdkSecret, encryptionType,
            "apiServer=${this.apiServer}",
            "codeId=${this.codeId}",
            "confList=${gSon.toJson(this.confList)}",
            "extList=${gSon.toJson(this.extList)}",
            "timestamp=${this.timestamp}",
            "type=${this.type}",
            "uuid=${this.uuid}"
        )
    }
}
