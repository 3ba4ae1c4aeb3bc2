/*
 * Wraps one OkHttp WebSocket under a fixed socketId. connect builds the request from the JSON
 * headers and subprotocols and opens the socket through a shared OkHttpClient. It passes every
 * listener event to the SocketCallback, tagged with this socketId. OkHttp calls these listener
 * methods on its own threads, not the caller's. close and send return false until connect has
 * stored the WebSocket.
 */
package com.syvonix.lib.applet.api.websocket

import com.syvonix.lib.applet.client.FinAppTrace
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import com.syvonix.lib.applet.net.HttpInterceptor
import com.syvonix.lib.applet.util.extension.enableTlsCompat
import com.syvonix.lib.applet.utils.toMap
import org.json.JSONObject
import java.util.concurrent.TimeUnit

class WebSocketClient(private val socketId: String, private val callback: SocketCallback) {

    private var webSocket: WebSocket? = null

    fun getSocketId(): String {
        return socketId
    }

    fun connect(url: String, header: JSONObject?, protocols: List<String>?, timeout: Long?): String? {
        // A positive timeout builds a derived client with that connect timeout in milliseconds;
        // newBuilder shares the base client's pool and settings. Null, 0 or negative values reuse
        // the shared client as it is.
        val client = if (timeout != null && timeout > 0) {
            okHttpClient.newBuilder().connectTimeout(timeout, TimeUnit.MILLISECONDS).build()
        } else {
            okHttpClient
        }
        val request = Request.Builder()
            .url(url)
            .apply {
                if (header != null) {
                    // headers() replaces every header set so far. The subprotocol header is
                    // therefore added after it, so it is not wiped out.
                    headers(Headers.of(header.toMap()))
                }
                // Blank entries are dropped and the rest are joined. For example, ["chat", " ",
                // "v2"] becomes "chat, v2". If every entry is blank, no Sec-WebSocket-Protocol
                // header is sent.
                protocols?.let {
                    val protocolList = arrayListOf<String>()
                    it.forEach { protocol ->
                        if (!protocol.isBlank()) {
                            protocolList.add(protocol)
                        }
                    }
                    if (protocolList.isNotEmpty()) {
                        addHeader("Sec-WebSocket-Protocol", protocolList.joinToString(", "))
                    }
                }
            }
            .build()

        // newWebSocket starts the handshake asynchronously and returns at once. Open or failure
        // arrives later through the listener, so connect returns null without waiting.
        webSocket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                FinAppTrace.d("WebSocketClient", "onOpen response=$response")
                val headers = response.headers()
                // Handshake response headers become flat JSON. If a header name repeats, the later
                // value overwrites the earlier one under the same key.
                val obj = JSONObject().apply {
                    for (i in 0 until headers.size()) {
                        put(headers.name(i), headers.value(i))
                    }
                }
                callback.onOpen(socketId, obj)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                FinAppTrace.d("WebSocketClient", "onFailure error=$t, response=${response}")
                val errMsg = t.toString()
                // A failure is reported as a close with code -1, then as an error
                callback.onClosed(socketId, -1, errMsg)
                callback.onError(socketId, errMsg)
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                FinAppTrace.d("WebSocketClient", "onMessage text=$text")
                callback.onMessageText(socketId, text)
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                FinAppTrace.d("WebSocketClient", "onMessage bytes=$bytes")
                callback.onMessageBytes(socketId, bytes)
            }

            // Only logged. The close is reported from onClosed once both sides have finished.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                FinAppTrace.d("WebSocketClient", "onClosing code=$code, reason=$reason")
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                FinAppTrace.d("WebSocketClient", "onClosed code=$code, reason=$reason")
                callback.onClosed(socketId, code, reason)
            }
        })
        return null
    }

    fun close(code: Int, reason: String?): Boolean {
        // OkHttp's close returns false if the socket is already closing or closed. A client that
        // never connected also yields false.
        return webSocket?.close(code, reason) ?: false
    }

    fun sendText(data: String): Boolean {
        // OkHttp's send returns false once the socket is closing or closed, or when the outgoing
        // queue is too full. The frame is queued, not written, when true is returned.
        return webSocket?.send(data) ?: false
    }

    fun sendBytes(data: ByteString): Boolean {
        return webSocket?.send(data) ?: false
    }

    interface SocketCallback {
        fun onOpen(socketId: String, header: JSONObject)
        fun onClosed(socketId: String, code: Int, reason: String?)
        fun onError(socketId: String, errMsg: String)
        fun onMessageText(socketId: String, data: String)
        fun onMessageBytes(socketId: String, data: ByteString)
    }

    companion object {

        /**
         * One lazily built client is shared by every socket. It sets 100-second timeouts, and its
         * 20-second ping interval keeps idle connections alive and detects a dead peer.
         */
        private val okHttpClient by lazy {
            OkHttpClient.Builder()
                .writeTimeout(100, TimeUnit.SECONDS)
                .readTimeout(100, TimeUnit.SECONDS)
                .connectTimeout(100, TimeUnit.SECONDS)
                .pingInterval(20, TimeUnit.SECONDS)
                .enableTlsCompat()
                .addInterceptor(HttpInterceptor())
                .build()
        }

    }

}
