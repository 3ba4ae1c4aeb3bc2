package com.syvonix.lib.applet.api.hardware

import android.content.Context
import com.syvonix.lib.applet.api.ApiHost
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

/**
 * Forms: a <form> submits and resets inside the page, so no applet API name is this handler's
 * own; it serves none.
 */
class FormApi(context: Context, apiHost: ApiHost) : BaseApi(context) {

    override fun apis(): Array<String> = emptyArray()

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
    }
}
