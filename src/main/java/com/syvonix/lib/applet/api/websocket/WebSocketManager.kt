/*
 * Keeps the open WebSocketClients, looked up by socketId with a linear search, and implements
 * their SocketCallback. connect replaces any client with the same id, so the list holds one per
 * id. Each socket event is posted to the activity's UI thread, built into a JSON payload, and sent
 * through notifyServiceSubscribeHandler as onSocketOpen, onSocketMessage, onSocketClose or
 * onSocketError. closeAll empties the list when the API is destroyed.
 */
package com.syvonix.lib.applet.api.websocket

import okio.ByteString
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

class WebSocketManager(private val activity: FinAppHomeActivity) : WebSocketClient.SocketCallback {

    private val webSocketClients by lazy { arrayListOf<WebSocketClient>() }

    fun connect(socketId: String, url: String, header: JSONObject?, protocols: List<String>?, timeout: Long?): String? {

        var client = webSocketClients.firstOrNull {
            it.getSocketId() == socketId
        }

        // Reusing an id closes the previous socket with code 1000 first. The same client object
        // then reconnects. Its old WebSocket's close event is still delivered under this id.
        if (client == null) {
            client = WebSocketClient(socketId, this)
        } else {
            webSocketClients.remove(client)
            client.close(1000, "close last webSocket(socketId=$socketId) when createSocketTask")
        }

        val error = client.connect(url, header, protocols, timeout)
        if (error != null) {
            return error
        } else {
            // The client is listed only after connect returns null, so later send and close calls
            // can find it.
            webSocketClients.add(client)
        }
        return null
    }

    fun close(socketId: String, code: Int, reason: String?): String? {
        var error: String? = null
        val client = webSocketClients.firstOrNull {
            it.getSocketId() == socketId
        }
        if (client != null) {
            // The client is removed even if close returns false, so a second close on the same id
            // reports that it does not exist. A socket closed by the server or by failure stays
            // listed until closed or replaced here.
            webSocketClients.remove(client)
            if (!client.close(code, reason)) {
                error = "failed to close"
            }
        } else {
            error = "WebSocket with socketId $socketId does not exist"
        }
        return error
    }

    fun sendText(socketId: String, data: String): String? {
        var error: String? = null
        val client = webSocketClients.firstOrNull {
            it.getSocketId() == socketId
        }
        if (client != null) {
            if (!client.sendText(data)) {
                error = "failed to send"
            }
        } else {
            error = "WebSocket with socketId $socketId does not exist"
        }

        return error
    }


    fun sendBytes(socketId: String, data: ByteString): String? {
        var error: String? = null
        val client = webSocketClients.firstOrNull {
            it.getSocketId() == socketId
        }
        if (client != null) {
            if (!client.sendBytes(data)) {
                error = "failed to send"
            }
        } else {
            error = "WebSocket with socketId $socketId does not exist"
        }

        return error
    }

    fun closeAll() {
        webSocketClients.forEach {
            // Each close is sent with the normal code 1000 before the list is cleared. Their
            // onClosed events may still arrive later on the UI thread.
            it.close(1000, "applet destroy")
        }
        webSocketClients.clear()
    }

    override fun onMessageText(socketId: String, data: String) {
        activity.runOnUiThread {
            val obj = JSONObject().apply {
                put("socketId", socketId)
                put("data", data)
            }
            activity.notifyServiceSubscribeHandler("onSocketMessage", obj.toString(), 0)
        }
    }


    override fun onMessageBytes(socketId: String, data: ByteString) {
        activity.runOnUiThread {
            val obj = JSONObject().apply {
                put("socketId", socketId)
                // Binary frames go back to JavaScript as Base64 with isBase64 true, the same
                // encoding sendSocketMessage accepts.
                put("data", data.base64())
                put("isBase64", true)
            }
            activity.notifyServiceSubscribeHandler("onSocketMessage", obj.toString(), 0)
        }
    }

    override fun onError(socketId: String, errMsg: String) {
        activity.runOnUiThread {
            val obj = JSONObject().apply {
                // The error payload carries only the message, not the socketId. The matching
                // onSocketClose with code -1, posted just before it, does carry the id.
                put("errMsg", errMsg)
            }
            activity.notifyServiceSubscribeHandler("onSocketError", obj.toString(), 0)
        }
    }


    override fun onClosed(socketId: String, code: Int, reason: String?) {
        activity.runOnUiThread {
            val obj = JSONObject().apply {
                put("socketId", socketId)
                put("code", code)
                put("reason", reason)
            }
            activity.notifyServiceSubscribeHandler("onSocketClose", obj.toString(), 0)
        }
    }

    override fun onOpen(socketId: String, header: JSONObject) {
        activity.runOnUiThread {
            val obj = JSONObject().apply {
                put("socketId", socketId)
                put("header", header)
            }
            activity.notifyServiceSubscribeHandler("onSocketOpen", obj.toString(), 0)
        }
    }

}
