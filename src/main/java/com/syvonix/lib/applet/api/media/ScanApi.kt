package com.syvonix.lib.applet.api.media

import android.app.Activity
import android.content.Intent
import android.util.Base64
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

/**
 * scanCode: the device has no scanner of its own, so the scan is asked of an installed scanner
 * app through the common SCAN intent (no app: fail). Answer: result, scanType, charSet, rawData.
 */
class ScanApi(activity: Activity) : BaseApi(activity) {

    override fun apis(): Array<String> = arrayOf("scanCode")

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        // The event name is not read, since scanCode is the only event.
        val intent = Intent(ACTION_SCAN)
        if (param.optBoolean("onlyFromCamera")) {
            intent.putExtra("SCAN_CAMERA_ONLY", true)
        }
        // The answer comes later, from onActivityResult, under REQUEST_CODE_SCAN.
        callback.startActivityForResult(intent, REQUEST_CODE_SCAN)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback) {
        // Results of other requests belong to other APIs and must not be answered here.
        if (requestCode != REQUEST_CODE_SCAN) {
            return
        }
        val result = data?.getStringExtra("SCAN_RESULT")
        // A back press or an intent with no SCAN_RESULT answers cancel, not fail.
        if (resultCode != Activity.RESULT_OK || result == null) {
            callback.onCancel()
            return
        }
        // rawData is the Base64 of the result's bytes in the platform default charset, which is
        // UTF-8 on Android and so matches charSet; for example, "AB" gives "QUI=".
        callback.onSuccess(JSONObject()
            .put("result", result)
            .put("scanType", data.getStringExtra("SCAN_RESULT_FORMAT").orEmpty())
            .put("charSet", "utf-8")
            .put("rawData", Base64.encodeToString(result.toByteArray(), Base64.NO_WRAP)))
    }

    private companion object {
        const val ACTION_SCAN = "com.google.zxing.client.android.SCAN"
        const val REQUEST_CODE_SCAN = 1041
    }
}
