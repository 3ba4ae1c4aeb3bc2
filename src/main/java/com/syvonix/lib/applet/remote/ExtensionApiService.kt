package com.syvonix.lib.applet.remote

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import com.syvonix.lib.applet.api.apiUnimplemented
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

/**
 * Runs in the host's main process and answers applet calls with the host's extension APIs, the
 * ones registered through FinAppClient.extensionApiManager. An applet's ApisManager binds it and
 * sends a MSG_INVOKE message (event name and params) for each name it serves none of; the answer
 * comes back to the message's replyTo with the same arg1.
 */
class ExtensionApiService : Service() {

    /**
     * Messages are handled on the main looper, so host APIs run on the main thread whatever thread
     * the binder call came in on.
     */
    private val messenger = Messenger(Handler(Looper.getMainLooper()) { msg ->
        if (msg.what == MSG_INVOKE) {
            // A missing event name becomes "", which matches no registered API and is answered as
            // unimplemented. arg1 is the caller's request id and is echoed in the reply.
            invoke(msg.data.getString(KEY_EVENT) ?: "", msg.data.getString(KEY_PARAMS), msg.replyTo, msg.arg1)
        }
        true
    })

    override fun onBind(intent: Intent?): IBinder = messenger.binder

    private fun invoke(event: String, params: String?, replyTo: Messenger?, id: Int) {
        val callback = RemoteCallback(replyTo, id)
        val api = FinAppClient.extensionApiManager.getRegisteredApis()[event]
        if (api == null) {
            callback.apiUnimplemented(event)
            return
        }
        val param = try {
            // Missing, empty or malformed params all reach the API as an empty object; a parse
            // error is not reported back.
            if (params.isNullOrEmpty()) JSONObject() else JSONObject(params)
        } catch (e: Exception) {
            JSONObject()
        }
        api.invoke(event, param, callback)
    }

    /** Sends the host API's answer back to the applet process. */
    private inner class RemoteCallback(private val replyTo: Messenger?, private val id: Int) : ICallback {

        private fun reply(status: String, data: JSONObject?) {
            // what stays MSG_INVOKE and arg1 carries the request id, so the applet process can
            // match the reply to its call.
            val message = Message.obtain(null, MSG_INVOKE, id, 0)
            message.data = Bundle().apply {
                putString(KEY_STATUS, status)
                putString(KEY_RESULT, data?.toString())
            }
            try {
                // With no replyTo the answer is dropped. If the applet process has died, the
                // failure is only logged.
                replyTo?.send(message)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }

        override fun onSuccess(data: JSONObject?) = reply(STATUS_OK, data)

        override fun onFail() = reply(STATUS_FAIL, null)

        override fun onFail(data: JSONObject?) = reply(STATUS_FAIL, data)

        override fun onCancel() = reply(STATUS_CANCEL, null)

        override fun onCancel(data: JSONObject?) = reply(STATUS_CANCEL, data)

        override fun startActivity(intent: Intent) {
            // A service context has no task of its own, so the activity needs a new task to start.
            this@ExtensionApiService.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }

        /** A service has no activity to receive a result: the call fails. */
        override fun startActivityForResult(intent: Intent, requestCode: Int) {
            onFail()
        }
    }

    companion object {
        const val MSG_INVOKE = 1
        const val KEY_EVENT = "event"
        const val KEY_PARAMS = "params"
        const val KEY_STATUS = "status"
        const val KEY_RESULT = "result"
        const val STATUS_OK = "ok"
        const val STATUS_FAIL = "fail"
        const val STATUS_CANCEL = "cancel"
    }
}
