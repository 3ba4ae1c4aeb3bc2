package com.syvonix.lib.applet.api

import android.content.Context
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

abstract class AppletApi(context: Context) : BaseApi(context) {
    /**
     * Calls without an app id are forwarded with an empty appId to the four-argument overload.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        invoke("", event, param, callback)
    }

    abstract fun invoke(appId: String, event: String, param: JSONObject, callback: ICallback)
}
