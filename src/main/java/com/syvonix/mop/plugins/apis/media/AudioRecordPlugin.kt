package com.syvonix.mop.plugins.apis.media

import android.content.Context
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

class AudioRecordPlugin : BaseApi {

    /**
     * This no-argument constructor passes a null context and can only be called from inside the
     * class.
     */
    private constructor() : super(null)
    constructor(context: Context) : super(context)

    override fun apis(): Array<String> = arrayOf("startRecord", "stopRecord")

    /**
     * Events are matched by name; unknown names are ignored without invoking the callback.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "startRecord" -> startRecording(param, callback)
            "stopRecord" -> stopRecording(param, callback)
        }
    }

    private fun startRecording(param: JSONObject, callback: ICallback) {

    }

    private fun stopRecording(param: JSONObject, callback: ICallback) {

    }
}
