/*
 * Routes the applet's three socket calls, chosen by event name, to one WebSocketManager that is
 * created on first use, and reports each result on the callback. Each manager method returns an
 * error string, or null on success, and every handler here turns that into onSuccess(null) or
 * fail(error). createSocketTask must pass the SDK handler's domain check before anything connects.
 * onDestroy closes every socket still open, so sockets do not outlive the activity.
 */
package com.syvonix.lib.applet.api.websocket

import android.util.Base64
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.api.illegalDomain
import com.syvonix.lib.applet.client.FinAppTrace
import okio.ByteString
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.util.extension.JsonChecker
import org.json.JSONObject

class WebSocketApi(activity: FinAppHomeActivity) : BaseApi(activity) {

    private val webSocketManager by lazy { WebSocketManager(activity) }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FinAppTrace.d("WebSocketModule", "invoke event:$event, param:$param")
        // Other event names match no branch, and the callback is not called for them.
        when (event) {
            "createSocketTask" -> createSocketTask(param, callback)
            "closeSocket" -> closeSocket(param, callback)
            "sendSocketMessage" -> sendSocketMessage(param, callback)
            else -> {
            }
        }
    }

    private fun closeSocket(param: JSONObject, callback: ICallback) {
        val socketId = param.optString("socketId")
        // If "code" is absent, the close code defaults to 1000, the WebSocket normal-closure code.
        // A missing socketId or reason becomes an empty string.
        val code = param.optInt("code", 1000)
        val reason = param.optString("reason")
        val error = webSocketManager.close(socketId, code, reason)
        if (error == null) {
            callback.onSuccess(null)
        } else {
            callback.fail(error)
        }
    }

    private fun sendSocketMessage(param: JSONObject, callback: ICallback) {
        val socketId = param.optString("socketId")
        val data = param.optString("data")
        // Binary frames come from JavaScript as a Base64 string with isBase64 set, so they are
        // decoded to raw bytes here. Without the flag, the string is sent as a text frame.
        val error = if (param.optBoolean("isBase64")) {
            val array = Base64.decode(data, Base64.DEFAULT)
            webSocketManager.sendBytes(socketId, ByteString.of(array, 0, array.size))
        } else {
            webSocketManager.sendText(socketId, data)
        }

        if (error == null) {
            callback.onSuccess(null)
        } else {
            callback.fail(error)
        }
    }

    private fun createSocketTask(param: JSONObject, callback: ICallback) {
        // Without an SDK handler the domain cannot be checked, so the call fails before any socket
        // is made.
        val sdkHandler = FinAppDataSource.sdkHandler ?: run {
            callback.onFail()
            return
        }

        val url = param.optString("url")
        val result = sdkHandler.checkDomain(url)
        if (!result.isValid()) {
            callback.illegalDomain("createSocketTask", result)
            return
        }

        val socketId = param.optString("socketId")
        val header = param.optJSONObject("header")
        val protocols = param.optJSONArray("protocols")
        // A missing timeout reads as 0. WebSocketClient then keeps its shared client's 100-second
        // connect timeout.
        val timeout = param.optLong("timeout")

        val error =
            webSocketManager.connect(socketId, url, header, JsonChecker.toStringList(protocols), timeout)

        if (error == null) {
            callback.onSuccess(null)
        } else {
            callback.fail(error)
        }

    }

    override fun onDestroy() {
        webSocketManager.closeAll()
    }

    override fun apis() = arrayOf("createSocketTask", "closeSocket", "sendSocketMessage")

    companion object Utils
}
