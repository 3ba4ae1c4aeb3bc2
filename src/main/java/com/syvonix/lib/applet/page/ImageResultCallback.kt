/*
 * Builds the reply for an image request as JSON holding src and a data URI. It sends the reply to
 * the page through the bridge's page core under the stored callback id.
 */
package com.syvonix.lib.applet.page

import org.json.JSONObject

@Suppress("UNUSED")
internal class ImageResultCallback(
        private val serviceBridge: ServiceBridge,
        private val callbackId: String?
) : (String?, String?, String?) -> Unit {

    override fun invoke(url: String?, type: String?, base64: String?) {
        sendImageResult(url, type, base64)
    }

    /**
     * Null arguments are written into the URI as the text null, so a failure with type png gives
     * data:image/png;base64,null.
     */
    fun sendImageResult(url: String? = null, type: String? = null, base64: String? = null) {
        val result = JSONObject()
                .put("src", url)
                .put("data", "data:image/${type};base64,${base64}")
        serviceBridge.pageCore.callSubscribeHandler(callbackId, result.toString())
    }

}
