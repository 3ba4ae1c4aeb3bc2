package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.security.SignUtils
import com.google.gson.Gson

/**
 * Asks the store which versions the given applets should run, each with its gray-release
 * conditions.
 */
data class GrayAppletVersionBatchReq(
    val appletList: List<GrayAppletVersionBatchReqListItem>,
    val exp: Exp
) : BaseReq() {

    /**
     * Signs the applet list (as JSON), timestamp and uuid.
     */
    override fun generateSign(sdkSecret: String, encryptionType: String) {
        // The applet list is signed in its Gson JSON form, so its order and field values change
        // the signature. exp is not part of the signature.
        sign = SignUtils.sign(
            sdkSecret, encryptionType,
            "appletList=${Gson().toJson(appletList)}",
            "timestamp=$timestamp",
            "uuid=$uuid"
        )
    }

    /**
     * The encrypted route's name for the same signature.
     */
    fun generateSignV2(sdkSecret: String, encryptionType: String) = generateSign(sdkSecret, encryptionType)
}
