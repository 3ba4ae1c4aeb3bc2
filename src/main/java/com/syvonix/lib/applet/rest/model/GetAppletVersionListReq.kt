/*
 * Request for an applet's version list; generateSign signs appId, the extension list and the
 * inherited timestamp and uuid, then stores the result in the inherited sign field.
 */
package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.security.SignUtils
import com.syvonix.lib.applet.modules.common.gSon

data class GetAppletVersionListReq(
    val appId: String,
    val extList: List<AppletInfoReqExt>,
) : BaseReq() {

    override fun generateSign(sdkSecret: String, encryptionType: String) {
        // Pairs go to SignUtils.sign as key=value strings in alphabetical key order, and extList
        // enters as its Gson JSON text.
        sign = SignUtils.sign(
            sdkSecret, encryptionType,
            *arrayOf(
                "appId=$appId",
                "extList=${gSon.toJson(extList)}",
                "timestamp=$timestamp",
                "uuid=$uuid",
            )
        )
    }

}
