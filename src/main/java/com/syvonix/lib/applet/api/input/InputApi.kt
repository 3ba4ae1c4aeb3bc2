package com.syvonix.lib.applet.api.input

import android.content.Context
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

/**
 * Inputs: <input> and <textarea> live in the page, and the keyboard calls (showKeyboard,
 * hideKeyboard, updateInput, getSelectedTextRange) are KeyboardApi's, so no applet API name is
 * this handler's own; it serves none.
 */
class InputApi(context: Context) : BaseApi(context) {

    override fun apis(): Array<String> = emptyArray()

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
    }
}
