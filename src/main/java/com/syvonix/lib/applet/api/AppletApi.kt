package com.syvonix.lib.applet.api

import android.content.Context
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppDataSource
import org.json.JSONObject

abstract class AppletApi(context: Context) : BaseApi(context) {
    /**
     * Calls without an app id are forwarded with the running applet's id to the four-argument
     * overload (its scopes are stored under that id).
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        invoke(FinAppDataSource.appId, event, param, callback)
    }

    abstract fun invoke(appId: String, event: String, param: JSONObject, callback: ICallback)
}
