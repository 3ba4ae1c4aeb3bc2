/*
 * Answers getHCEState from the default NFC adapter, read afresh on each call.
 */
package com.syvonix.lib.applet.api.hardware

import android.content.Context
import android.nfc.NfcAdapter
import com.syvonix.lib.applet.api.ApiHost
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

/**
 * getHCEState: whether the device has NFC and it is switched on.
 */
class NfcApi(context: Context, apiHost: ApiHost) : BaseApi(context) {

    override fun apis(): Array<String> = arrayOf("getHCEState")

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "getHCEState" -> {
                val adapter = NfcAdapter.getDefaultAdapter(context)
                when {
                    // A null adapter means the device has no NFC; an adapter that is switched off
                    // fails with its own message, and success carries no data.
                    adapter == null -> callback.fail("$event:fail NFC not supported")
                    !adapter.isEnabled -> callback.fail("$event:fail NFC is disabled")
                    else -> callback.onSuccess(null)
                }
            }
        }
    }
}
