/*
 * Implements the ApiCallback stub that ButtonApi hands out for getPhoneNumber and chooseAvatar.
 * Each of the three results is posted to the main handler before the ICallback is touched. A null
 * callback makes every result a no-op.
 */
package com.syvonix.lib.applet.api.ui

import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.ipc.ApiCallback
import com.syvonix.lib.applet.utils.MainHandlerHolder
import org.json.JSONObject

// Forwards IPC results to the caller's callback on the main thread
internal class ButtonResultCallback(
        private val callback: ICallback?,
        private val method: String
) : ApiCallback.Stub() {

    override fun onSuccess(data: String?) {
        MainHandlerHolder.getMainHandler().post {
            // Null data is reported as a failure, not as an empty success.
            if (data == null) {
                callback?.onFail()
                return@post
            }

            callback?.let {
                val result = JSONObject()
                // data must be a JSON object string, or the constructor throws JSONException on
                // the main thread. For example, {"phone":"1"} becomes {"data":{"phone":"1"}}.
                result.put("data", JSONObject(data))

                val resultStr = result.toString()
                val thread = Thread.currentThread()
                FinAppTrace.d("ButtonModule", "$method result=$resultStr thread=${thread.name}")
                it.onSuccess(result)
            }
        }
    }

    /**
     * The failure code and message are dropped; the caller only receives a plain onFail.
     */
    override fun onFail(code: Int, message: String?) {
        MainHandlerHolder.getMainHandler().post {
            callback?.onFail()
        }
    }

    override fun onCancel() {
        MainHandlerHolder.getMainHandler().post {
            callback?.onCancel()
        }
    }
}
