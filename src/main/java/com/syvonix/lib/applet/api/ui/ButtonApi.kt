/*
 * Handles the buttonOpenTypeEvent that a button raises, picking an action from the param's method
 * field. The getPhoneNumber, chooseAvatar, launchApp, feedback and contact actions do not run
 * here. Each registers a block with apiListener under its method name, and the result goes to the
 * callback from inside that block. getPhoneNumber and chooseAvatar wrap the callback in a
 * ButtonResultCallback. launchApp and contact turn their Boolean into onSuccess or onFail. Share
 * runs at once and registers nothing.
 */
package com.syvonix.lib.applet.api.ui

import android.content.Context
import com.syvonix.lib.applet.api.ApiHost
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.ipc.ApiCallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.page.view.moremenu.MoreMenuActions
import org.json.JSONObject

internal class ButtonApi(context: Context, private val apiListener: ApiHost) : BaseApi(context) {

    companion object {
        private const val EVENT_BUTTON_OPEN_TYPE = "buttonOpenTypeEvent"

        private const val BUTTON_OPEN_TYPE_GET_PHONE_NUMBER = "getPhoneNumber"
        private const val BUTTON_OPEN_TYPE_LAUNCH_APP = "launchApp"
        private const val BUTTON_OPEN_TYPE_FEEDBACK = "feedback"
        private const val BUTTON_OPEN_TYPE_SHARE = "share"
        private const val BUTTON_OPEN_TYPE_CONTACT = "contact"
        private const val BUTTON_OPEN_TYPE_CHOOSE_AVATAR = "chooseAvatar"
    }

    override fun apis(): Array<String> {
        return arrayOf(EVENT_BUTTON_OPEN_TYPE)
    }

    override fun invoke(event: String?, param: JSONObject?, callback: ICallback?) {
        FinAppTrace.d("ButtonModule", "invoke event=$event param=$param")
        // If event or param is null, nothing happens and the callback is never called.
        if (event != null && param != null) {
            // optString returns "" when method is missing, which matches no branch, so such a
            // request is ignored.
            val type = param.optString("method")
            when (type) {
                BUTTON_OPEN_TYPE_GET_PHONE_NUMBER -> {
                    apiListener.registerHandler(BUTTON_OPEN_TYPE_GET_PHONE_NUMBER) {
                        // AppletIpcStub relays getPhoneNumber and chooseAvatar to the host's
                        // handler.
                        getPhoneNumber(createCallback(BUTTON_OPEN_TYPE_GET_PHONE_NUMBER, callback))
                    }
                }
                BUTTON_OPEN_TYPE_CHOOSE_AVATAR -> {
                    apiListener.registerHandler(BUTTON_OPEN_TYPE_CHOOSE_AVATAR) {
                        chooseAvatar(createCallback(BUTTON_OPEN_TYPE_CHOOSE_AVATAR, callback))
                    }
                }
                BUTTON_OPEN_TYPE_LAUNCH_APP -> {
                    // The appParameter is read now, before the block is registered. It is null
                    // when params is absent and "" when params lacks appParameter.
                    val param = param.optJSONObject("params")?.optString("appParameter")
                    apiListener.registerHandler(BUTTON_OPEN_TYPE_LAUNCH_APP) {
                        val ok = launchApp(param)
                        if (ok) {
                            callback?.onSuccess(JSONObject())
                        } else {
                            callback?.onFail()
                        }
                    }
                }
                BUTTON_OPEN_TYPE_FEEDBACK -> {
                    apiListener.registerHandler(BUTTON_OPEN_TYPE_FEEDBACK) {
                        val activity = context as FinAppHomeActivity
                        MoreMenuActions.openFeedback(activity) {
                            feedback(it)
                        }
                    }
                }
                // Share calls shareAppMessage directly with from set to "button" and registers no
                // handler.
                BUTTON_OPEN_TYPE_SHARE -> {
                    val activity = context as FinAppHomeActivity
                    MoreMenuActions.shareAppMessage(activity, from = "button")
                }
                BUTTON_OPEN_TYPE_CONTACT -> {
                    // A missing params object is replaced with an empty one so that the defaults
                    // below can still be filled in.
                    val params = param.optJSONObject("params") ?: JSONObject()
                    val activity = context as FinAppHomeActivity
                    // The !! throws NullPointerException if the activity has no mFinAppInfo.
                    val finAppInfo: FinAppInfo = activity.mFinAppInfo!!
                    val sendMessageTitle = params.optString("sendMessageTitle")
                    // optString yields "" for an absent key, so a missing title is replaced with
                    // the applet's appTitle.
                    if (sendMessageTitle.isNullOrEmpty()) {
                        params.put("sendMessageTitle", finAppInfo.appTitle)
                    }
                    val sendMessagePath = params.optString("sendMessagePath")
                    if (sendMessagePath.isNullOrEmpty()) {
                        // Default to the current page path without its file extension
                        val currentPage = activity.getCurrentPage()
                        val path = currentPage?.pagePath
                        val index = path?.lastIndexOf('.') ?: -1
                        // Example: the page path "pages/index/index.html" has its last '.' at
                        // index 17 and becomes "pages/index/index". A path with no '.' is kept
                        // whole, and no current page gives "".
                        params.put("sendMessagePath", path?.substring(0, if (index < 0) path.length else index) ?: "")
                    }
                    apiListener.registerHandler(BUTTON_OPEN_TYPE_CONTACT) {
                        // params is serialized only when the block runs, and by then it holds any
                        // defaults added above.
                        val ok = contact(params.toString())
                        if (ok) {
                            callback?.onSuccess(JSONObject())
                        } else {
                            callback?.onFail()
                        }
                    }
                }
            }
        }
    }

    /**
     * Tags the wrapper with the method name, which ButtonResultCallback uses only in its log line.
     */
    private fun createCallback(method: String, callback: ICallback?): ApiCallback {
        return ButtonResultCallback(callback, method)
    }
}
