/*
 * Answers the single "authorize" event by reporting success immediately with a null result,
 * without reading the parameters, so every authorize call succeeds.
 */
package com.syvonix.lib.applet.api.misc

import android.app.Activity

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback

import org.json.JSONObject

class AuthorizeApi(mActivity: Activity) : BaseApi(mActivity) {

    override fun apis(): Array<String> {
        return arrayOf("authorize")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "authorize" -> authorize(param, callback)
        }
    }

    private fun authorize(param: JSONObject, callback: ICallback) {
        // The parameters are ignored and onSuccess is given null.
        callback.onSuccess(null)
    }
}
