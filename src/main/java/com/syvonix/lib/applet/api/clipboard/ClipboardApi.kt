/*
 * Writes and reads the primary clip of the system clipboard as plain text, using the clipboard
 * service fetched on each call.
 */
package com.syvonix.lib.applet.api.clipboard

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

/**
 * setClipboardData and getClipboardData on the system clipboard (plain text).
 */
class ClipboardApi(context: Context) : BaseApi(context) {

    override fun apis(): Array<String> = arrayOf("setClipboardData", "getClipboardData")

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        when (event) {
            "setClipboardData" -> {
                // A missing data field is stored as an empty string, since optString returns one.
                clipboard.setPrimaryClip(ClipData.newPlainText("data", param.optString("data")))
                callback.onSuccess(null)
            }
            "getClipboardData" -> {
                val clip = clipboard.primaryClip
                // Only the first item is read, coerced to text so URI or intent clips still give a
                // string; an empty or missing clip gives an empty string.
                val data = if (clip != null && clip.itemCount > 0) clip.getItemAt(0).coerceToText(context).toString() else ""
                callback.onSuccess(JSONObject().put("data", data))
            }
        }
    }
}
