package com.syvonix.lib.applet.api.misc

import android.content.Context
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppBaseActivity
import org.json.JSONObject

/**
 * getUserInfo: the user info the host gives the main process (IAppletHandler.getUserInfo, over
 * IFinAppAidlServer.getUserInfo); fails when the host gives none.
 */
class AuthApi(context: Context) : BaseApi(context) {

    override fun apis(): Array<String> = arrayOf("getUserInfo")

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        // Outside a FinAppBaseActivity there is no AIDL server to ask, so the call fails at once.
        val activity = context as? FinAppBaseActivity ?: return callback.onFail()
        // The user info comes back as JSON text, and it is answered as an object.
        activity.invokeAidlServerApi(event) { server ->
            val userInfo = server.userInfo
            if (userInfo == null) callback.onFail() else callback.onSuccess(JSONObject(userInfo))
        }
    }
}
