/*
 * Exercises the applet's network APIs end to end against servers bound to the loopback address. An
 * in-process HttpServer on a free port answers every path, and a raw ServerSocket speaks just
 * enough WebSocket for one echo. Tests reach the APIs through applet.call and applet.event and
 * assert on the JSON they hand back, mostly errMsg strings and echoed fields. The HTTP handler
 * echoes each request's method, query and Cookie header back as JSON, keeps upload bodies in
 * uploaded and serves a fixed download payload, so tests can see what the client sent.
 */
package com.syvonix.lib.applet.api

import com.sun.net.httpserver.HttpServer
import com.syvonix.lib.applet.SampleApplet
import com.syvonix.lib.applet.ScriptLogShadow
import com.syvonix.lib.applet.TestSdk
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.utils.ProgressRequestBody
import com.syvonix.lib.applet.utils.UploadProgressListener
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.util.Base64
import kotlin.concurrent.thread

/**
 * request, downloadFile, uploadFile and a WebSocket against loopback servers, driven through
 * JsInterface as the service WebView would.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScriptLogShadow::class])
class NetworkApiTest {
    private lateinit var applet: SampleApplet
    private lateinit var http: HttpServer
    @Volatile private var uploaded = ""
    private val base get() = "http://127.0.0.1:${http.address.port}"

    @Before
    fun setUp() {
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default.
        http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // The one context on "/" catches every path. In the fallback JSON a missing query or
        // Cookie header is templated as the text "null", which the cookie test expects after
        // removal.
        http.createContext("/") { exchange ->
            val body = when (exchange.requestURI.path) {
                "/upload" -> { uploaded = exchange.requestBody.readBytes().toString(Charsets.UTF_8); "stored" }
                "/file.txt" -> "payload"
                else -> """{"method":"${exchange.requestMethod}","query":"${exchange.requestURI.query}","cookie":"${exchange.requestHeaders.getFirst("Cookie")}"}"""
            }.toByteArray()
            // The exact body length must be sent before the body is written.
            exchange.sendResponseHeaders(200, body.size.toLong())
            // Closing the response stream completes the exchange.
            exchange.responseBody.use { it.write(body) }
        }
        http.start()
        // The server is started before the applet, so tests can make requests at once.
        applet = SampleApplet().apply { start(); open() }
    }

    @After
    fun tearDown() {
        applet.stop()
        http.stop(0)
    }

    @Test
    fun requestAnswersTheParsedBody() {
        // No method is given, so the data object arrives as the query of a GET, and the echo shows
        // method GET and query q=1.
        val answer = applet.call("request", """{"url":"$base/api","data":{"q":"1"}}""")
        assertEquals("request:ok", answer.getString("errMsg"))
        assertEquals(200, answer.getInt("statusCode"))
        assertEquals("GET", answer.getJSONObject("data").getString("method"))
        assertEquals("q=1", answer.getJSONObject("data").getString("query"))
        // A URL without a scheme is refused with its own errMsg.
        assertEquals("request:fail invalid url", applet.call("request", """{"url":"nope"}""").getString("errMsg"))
    }

    @Test
    fun aCookieTheHostRemovesIsNoLongerSent() {
        val url = "$base/api"
        // Runs applet.idle() first so work queued by setCookie or removeCookie is processed before
        // the request that reads the cookie back.
        fun sentCookie(): String {
            applet.idle()
            return applet.call("request", """{"url":"$url"}""").getJSONObject("data").getString("cookie")
        }
        FinAppClient.appletApiManager.setCookie(applet.app, TestSdk.SAMPLE_APP_ID, url, "sid=1")
        assertEquals("sid=1", sentCookie())
        FinAppClient.appletApiManager.removeCookie(applet.app, TestSdk.SAMPLE_APP_ID, url)
        // With the cookie gone the request has no Cookie header, and the handler's template
        // renders its null as "null".
        assertEquals("null", sentCookie())
    }

    @Test
    fun loadFontFaceFailsOnASourceThatIsNoHttpUrl() {
        assertEquals("loadFontFace:fail invalid source",
            applet.call("loadFontFace", """{"family":"F","source":"url('ftp://x/f.ttf')"}""").getString("errMsg"))
    }

    @Test
    fun anAppletWithADomainListReachesOnlyItsHosts() {
        // The applet from setUp is stopped and replaced by one whose config lists only base in
        // domains.
        applet.stop()
        applet = SampleApplet().apply { start { it.put("domains", org.json.JSONArray().put(base)) }; open() }
        assertEquals("request:ok", applet.call("request", """{"url":"$base/api"}""").getString("errMsg"))
        // Same server and port, but named through "localhost", so the host string differs from the
        // one in the list and the request is refused.
        val otherHost = "http://localhost:${http.address.port}/api"
        assertEquals("request:fail url not in domain list", applet.call("request", """{"url":"$otherHost"}""").getString("errMsg"))
    }

    @Test
    fun downloadWritesATempFileThatUploadSends() {
        val download = applet.call("downloadFile", """{"url":"$base/file.txt"}""")
        assertEquals("downloadFile:ok", download.getString("errMsg"))
        // tempFilePath is the applet-side path; getLocalFile maps it to the real file on disk.
        val tempPath = download.getString("tempFilePath")
        val file = applet.activity.finAppletContainer.appConfig!!.getLocalFile(applet.activity, tempPath)
        assertEquals("payload", file.readText())

        // The downloaded temp path is fed straight back. name becomes the file part's field name
        // and formData adds a plain field k.
        val upload = applet.call("uploadFile", """{"url":"$base/upload","filePath":"$tempPath","name":"doc","formData":{"k":"v"}}""")
        assertEquals("uploadFile:ok", upload.getString("errMsg"))
        assertEquals("stored", upload.getString("data"))
        // The multipart file part carries the local file's name as filename and the downloaded
        // "payload" as content.
        assertTrue(uploaded.contains("name=\"doc\"; filename=\"${file.name}\"") && uploaded.contains("payload"))
        assertTrue(uploaded.contains("name=\"k\"") && uploaded.contains("v"))
    }

    @Test
    fun anUploadBodyWrittenAgainReachesItsNewSinkAndCountsFromZero() {
        val progress = mutableListOf<String>()
        // Wraps a 7-byte body ("payload") and logs every progress report as "written/length done".
        val body = ProgressRequestBody(RequestBody.create(MediaType.parse("text/plain"), "payload"), object : UploadProgressListener {
            override fun onProgress(bytesWritten: Long, contentLength: Long, done: Boolean) {
                progress += "$bytesWritten/$contentLength $done"
            }
        })
        // Each pass writes into a fresh Buffer and must yield the whole body.
        repeat(2) { assertEquals("payload", Buffer().also { body.writeTo(it) }.readUtf8()) }
        // Two entries, one per write, each 7/7 done. A count carried over from the first write
        // would show 14 on the second.
        assertEquals(listOf("7/7 true", "7/7 true"), progress)
    }

    @Test
    fun webSocketOpensEchoesAndCloses() {
        // A free loopback port with a backlog of 1: only the one client is expected.
        val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        // Accepts on a background thread because the test thread must make the calls that connect;
        // use closes the socket after the echo.
        thread { server.accept().use { echoOneFrame(it) } }
        try {
            assertEquals("createSocketTask:ok", applet.call("createSocketTask",
                """{"url":"ws://127.0.0.1:${server.localPort}/","socketId":"s1"}""").getString("errMsg"))
            assertEquals("s1", applet.event("onSocketOpen").getString("socketId"))
            assertEquals("sendSocketMessage:ok", applet.call("sendSocketMessage", """{"socketId":"s1","data":"ping"}""").getString("errMsg"))
            assertEquals("ping", applet.event("onSocketMessage").getString("data"))
            assertEquals("closeSocket:ok", applet.call("closeSocket", """{"socketId":"s1"}""").getString("errMsg"))
            assertEquals("s1", applet.event("onSocketClose").getString("socketId"))
        } finally {
            // Closes the listening socket even when an assertion fails.
            server.close()
        }
    }

    /** A minimal WebSocket server: the handshake, one text frame echoed, then the close answered. */
    private fun echoOneFrame(socket: Socket) {
        // Handles a single connection in order: read the upgrade request, answer 101, then handle
        // exactly two client frames.
        val input = socket.getInputStream()
        val output = socket.getOutputStream()
        val request = StringBuilder()
        // Reads one byte at a time until the blank line that ends the HTTP headers. Headers are
        // ASCII, so byte-to-char is enough.
        while (!request.endsWith("\r\n\r\n")) request.append(input.read().toChar())
        // Matched without regard to case; trim drops any trailing whitespace before the CRLF.
        val key = Regex("Sec-WebSocket-Key: (.*)\r\n", RegexOption.IGNORE_CASE).find(request)!!.groupValues[1].trim()
        // The handshake's accept value is the Base64 of the SHA-1 of the client key joined with
        // the protocol's fixed GUID. The client rejects the upgrade if it does not match.
        val accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
            .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray()))
        output.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
            "Sec-WebSocket-Accept: $accept\r\n\r\n").toByteArray())
        output.flush()
        // Two frames arrive in this order: the text "ping" sent by sendSocketMessage, then the
        // close sent by closeSocket.
        repeat(2) {
            // The low 4 bits are the opcode; the FIN bit is dropped here and set again on the
            // reply.
            val opcode = input.read() and 0x0f
            // Client frames set the mask bit, which the 0x7f strips. For "ping" the byte 0x84
            // gives length 4. Only payloads under 126 bytes fit this one-byte length.
            val length = input.read() and 0x7f
            val mask = ByteArray(4).also { input.read(it) }
            // Client payloads are masked, so byte i is XORed with mask byte i % 4. The reply is
            // sent unmasked, with FIN or'ed onto the same opcode and the bare length, so text
            // returns as text and close as close.
            val payload = ByteArray(length) { i -> (input.read() xor mask[i % 4].toInt()).toByte() }
            // Echo the text frame; answer a close frame with a close frame.
            output.write(byteArrayOf((0x80 or opcode).toByte(), length.toByte()) + payload)
            output.flush()
        }
    }
}
