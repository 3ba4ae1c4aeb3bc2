package com.syvonix.lib.applet.api.misc

import android.content.Context
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

/**
 * login and checkSession: sign-in is an outside service this SDK has none of, so both answer as
 * not signed in (fail).
 */
class AuthApi(context: Context) : BaseApi(context) {

    override fun apis(): Array<String> = arrayOf("login", "checkSession")

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "login", "checkSession" -> callback.fail("$event:fail not signed in")
        }
    }
}
