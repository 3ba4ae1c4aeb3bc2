/*
 * Routes the three operate*Task events to the handler that owns the task, and applies the
 * operation there. The handler's abort takes the call out of its table and cancels it. If the
 * cancelled call then fails, its onFailure answers the original request with "fail abort".
 */
package com.syvonix.lib.applet.api.network

import android.app.Activity
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

/**
 * operateRequestTask, operateUploadTask, operateDownloadTask: the one operation, "abort", cancels
 * the running call of that taskId on the handler that started it.
 */
class NetworkTaskApi(
    activity: Activity,
    private val requestApi: RequestApi,
    private val uploadApi: UploadApi,
    private val downloadApi: DownloadApi
) : BaseApi(activity) {

    override fun apis(): Array<String> = arrayOf("operateRequestTask", "operateUploadTask", "operateDownloadTask")

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        // Events outside these three names get no answer at all.
        val handler = when (event) {
            "operateRequestTask" -> requestApi
            "operateUploadTask" -> uploadApi
            "operateDownloadTask" -> downloadApi
            else -> return
        }
        val operationType = param.optString("operationType")
        if (operationType != "abort") {
            callback.fail("$event:fail unsupported operationType $operationType")
        } else if (handler.abort(param.optString("taskId"))) {
            callback.onSuccess(null)
        } else {
            callback.fail("$event:fail task not found")
        }
    }
}
