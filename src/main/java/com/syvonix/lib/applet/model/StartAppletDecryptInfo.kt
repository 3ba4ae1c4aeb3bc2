/*
 * Carries the fields of a decrypted applet start request and turns its nested path and query into
 * the client's FinAppInfo.StartParams.
 */
package com.syvonix.lib.applet.model

import com.syvonix.lib.applet.client.FinAppInfo

data class StartAppletDecryptInfo(
    val apiServer: String?,
    var appId: String?,
    val codeId: String?,
    val sequence: Int?,
    val type: String?,
    val uuid: String?,
    val startParams: com.syvonix.lib.applet.model.StartParams?,
    var mopQrCodeSign: String?,
    var isFromManager: Boolean = false
) {
    /**
     * Converts the start params to [FinAppInfo.StartParams]; null when both path and query are blank.
     */
    fun getStartParams(): FinAppInfo.StartParams? {
        if (startParams == null) {
            return null
        }

        var path: String? = startParams.path
        var query: String? = startParams.query
        // A null or blank path together with a null or blank query, such as path "" and query
        // null, gives null; if either is non-blank, both are passed on.
        if ((path == null || path.isBlank()) && (query == null || query.isBlank())) {
            return null
        }

        return FinAppInfo.StartParams(path, query)
    }
}
