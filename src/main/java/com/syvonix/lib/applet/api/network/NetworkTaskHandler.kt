package com.syvonix.lib.applet.api.network

import android.app.Activity
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.api.illegalDomain
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.lib.applet.main.FinAppHomeActivity
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

/**
 * Common part of request, uploadFile and downloadFile: the domain check, the running calls by the
 * applet's taskId (so NetworkTaskApi can abort them), and the task events sent to the service.
 */
abstract class NetworkTaskHandler(protected val activity: Activity) : BaseApi(activity) {

    /**
     * Calls are added on the bridge thread and removed on OkHttp callback threads, hence the
     * concurrent map.
     */
    private val calls = ConcurrentHashMap<String, Call>()

    /**
     * True when the url may be reached; otherwise the call has been answered.
     */
    protected fun checkDomain(apiName: String, url: String, callback: ICallback): Boolean {
        // Without an SDK handler no domain can be checked, so the call fails with no message.
        val sdkHandler = FinAppDataSource.sdkHandler ?: run {
            callback.onFail()
            return false
        }
        val result = sdkHandler.checkDomain(url)
        if (!result.isValid()) {
            callback.illegalDomain(apiName, result)
            return false
        }
        return true
    }

    protected fun Request.Builder.addHeaders(header: JSONObject?): Request.Builder = apply {
        header?.keys()?.forEach { addHeader(it, header.optString(it)) }
    }

    /**
     * Repeated header names keep only the last value; with two Set-Cookie headers, only the second
     * is answered.
     */
    protected fun Headers.toJson() = JSONObject().apply {
        for (i in 0 until size()) {
            put(name(i), value(i))
        }
    }

    /** Keeps the call under taskId until it ends, so abort can reach it. */
    protected fun track(taskId: String, call: Call) {
        // Tasks without a taskId are never tracked, so they cannot be aborted.
        if (taskId.isNotEmpty()) {
            calls[taskId] = call
        }
    }

    protected fun untrack(taskId: String) {
        calls.remove(taskId)
    }

    /**
     * Runs the call as the task taskId: a failure or an abort answers "<event>:fail", a response goes
     * to onResponse, which ends the task with untrack.
     */
    protected fun enqueue(taskId: String, call: Call, event: String, callback: ICallback, onResponse: (Response) -> Unit) {
        // The call is tracked before it is enqueued, so an abort can reach it even before any
        // callback.
        track(taskId, call)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                untrack(taskId)
                // An aborted call arrives here canceled and answers "abort"; abort has already
                // removed it, so this untrack does nothing.
                answer { callback.fail(if (call.isCanceled) "$event:fail abort" else "$event:fail $e") }
            }

            // This runs on an OkHttp thread. The handler must untrack the task and answer only
            // through answer.
            override fun onResponse(call: Call, response: Response) = onResponse(response)
        })
    }

    /** Answers on the main thread, where the bridge runs. */
    protected fun answer(block: () -> Unit) {
        HANDLER.post(block)
    }

    protected fun Response.answer(callback: ICallback, data: JSONObject) {
        // The statusCode and header keys overwrite any keys of the same name in data.
        data.put("statusCode", code()).put("header", headers().toJson())
        answer { callback.onSuccess(data) }
    }

    protected fun sendTaskEvent(event: String, data: JSONObject) {
        answer { (activity as FinAppHomeActivity).notifyServiceSubscribeHandler(event, data.toString(), 0) }
    }

    fun abort(taskId: String): Boolean {
        // The call is removed first, so a second abort of the same task returns false.
        val call = calls.remove(taskId) ?: return false
        call.cancel()
        return true
    }

    override fun onDestroy() {
        // Canceling ends in onFailure for each call, which still posts an "abort" fail to its
        // callback.
        calls.values.forEach { it.cancel() }
        calls.clear()
    }
}
