/*
 * Serves four keyboard and input events for the applet: hiding and showing the soft keyboard,
 * reading the selected text range, and updating an input. Hiding and showing act on the activity
 * directly. The selection is read from the activity's current page. updateInput is sent to a
 * page's core through the applet container, chosen by webviewId.
 */
package com.syvonix.lib.applet.api.ui

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.utils.ActivityUtils
import com.syvonix.lib.applet.page.KeyboardHelper
import org.json.JSONObject

internal class KeyboardApi(private val activity: FinAppHomeActivity) : BaseApi(activity) {

    companion object {
        private const val EVENT_GET_SELECTED_TEXT_RANGE = "getSelectedTextRange"
        private const val EVENT_HIDE_KEYBOARD = "hideKeyboard"
        private const val EVENT_SHOW_KEYBOARD = "showKeyboard"
        private const val EVENT_UPDATE_INPUT = "updateInput"
    }

    override fun apis(): Array<String> {
        return arrayOf(EVENT_HIDE_KEYBOARD, EVENT_GET_SELECTED_TEXT_RANGE, EVENT_UPDATE_INPUT, EVENT_SHOW_KEYBOARD)
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FinAppTrace.d("KeyboardModule", "invoke event=$event params=$param")
        when (event) {
            EVENT_HIDE_KEYBOARD -> hideKeyboard(callback)
            EVENT_GET_SELECTED_TEXT_RANGE -> fetchSelectedTextRange(callback)
            EVENT_UPDATE_INPUT -> {
                // getInt throws JSONException if webviewId is missing or not a number, unlike the
                // optInt used elsewhere.
                val webId = param.getInt("webviewId")
                activity.finAppletContainer.runOnPage(webId) {
                    // The whole param object is passed to showInput as a JSON string, and success
                    // is reported from inside the page block only after that call.
                    it.currentPageCore.showInput(param.toString())
                    callback.onSuccess(apiOk(event))
                }
            }
            EVENT_SHOW_KEYBOARD -> showKeyboard(callback)
        }
    }

    private fun showKeyboard(callback: ICallback) {
        // The constructor makes context a FinAppHomeActivity, so the fail branch does not run;
        // success is reported once the keyboard is asked to show.
        val activity = context as? FinAppHomeActivity
        if (activity != null) {
            KeyboardHelper.showSoftInput(activity)
            callback.onSuccess(apiOk(EVENT_SHOW_KEYBOARD))
        } else {
            callback.onFail()
        }
    }

    private fun fetchSelectedTextRange(callback: ICallback) {
        val currentPage = activity.getCurrentPage()
        // The request fails when there is no current page or no selected range. Example: a range
        // of (3, 7) gives {"start":3,"end":7}.
        val textRange = currentPage?.selectedTextRange
        if (textRange != null) {
            val result = JSONObject()
                    .put("start", textRange.first)
                    .put("end", textRange.second)
            callback.onSuccess(result)
        } else {
            callback.onFail()
        }
    }

    private fun hideKeyboard(callback: ICallback) {
        ActivityUtils.hideSoftInput(activity)
        // Hiding reports success with null data instead of an apiOk result.
        callback.onSuccess(null)
    }

}
