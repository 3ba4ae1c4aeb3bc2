package com.syvonix.lib.applet.api.misc

import android.content.Context
import com.syvonix.lib.applet.api.ApiHost
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

/**
 * requestPayment: payment is an outside service this SDK has none of, so every payment answers as
 * unpaid (fail).
 */
class PaymentApi(context: Context, apiHost: ApiHost) : BaseApi(context) {

    override fun apis(): Array<String> = arrayOf("requestPayment")

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        // The param is never read, so the answer does not depend on the amount or the order.
        when (event) {
            "requestPayment" -> callback.fail("$event:fail unpaid")
        }
    }
}
