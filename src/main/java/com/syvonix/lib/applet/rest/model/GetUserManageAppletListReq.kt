/*
 * Request for the applets a user manages; it holds an applet id plus an extension list, and its
 * signature covers every field and the inherited timestamp and uuid.
 */
package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.security.SignUtils
import com.syvonix.lib.applet.modules.common.gSon

data class GetUserManageAppletListReq(
    val appId: String,
    val extList: List<AppletInfoReqExt>
) : BaseReq() {

    override fun generateSign(sdkSecret: String, encryptionType: String) {
        // The signature depends on this exact pair order and on extList's JSON form.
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
