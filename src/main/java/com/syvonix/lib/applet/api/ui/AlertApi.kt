/*
 * Handles alertBeforeUnload, which sets or clears an alert message on one page, chosen by
 * webviewId, through the activity's applet container.
 */
package com.syvonix.lib.applet.api.ui

import android.content.Context
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.util.extension.orZero
import org.json.JSONObject

internal class AlertApi(context: Context) : BaseApi(context) {

    companion object {
        const val EVENT_ALERT_BEFORE_UNLOAD = "alertBeforeUnload"
    }

    override fun apis(): Array<String> {
        return arrayOf(EVENT_ALERT_BEFORE_UNLOAD)
    }

    override fun invoke(event: String?, param: JSONObject?, callback: ICallback?) {
        FinAppTrace.d("AlertModule", "invoke event=$event param=$param")
        when (event) {
            EVENT_ALERT_BEFORE_UNLOAD -> {
                // If param or webviewId is missing, the value is 0, because optInt and orZero both
                // default to 0.
                val webviewId = param?.optInt("webviewId").orZero()
                // enable is true only when param exists and its enable flag is true; in every
                // other case the page's message is cleared.
                val enable = param?.optBoolean("enable") == true

                // The cast throws ClassCastException if this API was built with any context other
                // than FinAppHomeActivity.
                val activity = context as FinAppHomeActivity
                activity.finAppletContainer.runOnPage(webviewId) {
                    if (enable) {
                        // optString gives "" when message is absent, so enabling with no message
                        // sets an empty message.
                        it.setAlertMessage(param?.optString("message") ?: "")
                    } else {
                        it.clearAlertMessage()
                    }
                }
            }
        }
    }
}
