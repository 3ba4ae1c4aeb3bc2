/*
 * Builds and runs a generic HTTP request for the applet. invoke checks the url and the domain,
 * then builds the request from method, header and data. It derives a client with a per-call
 * timeout when one is given, and runs the call through enqueue so operateRequestTask can abort it.
 * The response body is read once, as base64 or as text. Text may be turned into JSON by parseJson
 * before the shared Response.answer adds statusCode and headers.
 */
package com.syvonix.lib.applet.api.network

import android.app.Activity
import android.util.Base64
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.utils.OkHttpUtil
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * request: an HTTP call through the SDK's OkHttp client. The answer carries statusCode, header
 * and data (parsed JSON when dataType is "json" and the body is JSON, base64 when responseType is
 * "arraybuffer", the text otherwise).
 */
class RequestApi(activity: Activity) : NetworkTaskHandler(activity) {

    override fun apis(): Array<String> = arrayOf("request")

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        val url = param.optString("url")
        // HttpUrl.parse returns null for any url OkHttp cannot use, which is why the GET path can
        // later call parse with !!.
        if (url.isEmpty() || HttpUrl.parse(url) == null) {
            callback.fail("$event:fail invalid url")
            return
        }
        if (!checkDomain(event, url, callback)) {
            return
        }
        // The method is upper-cased, so "get" and "GET" take the same path.
        val method = param.optString("method", "GET").uppercase()
        val header = param.optJSONObject("header")
        val data = param.opt("data")
        val builder = Request.Builder().addHeaders(header)
        if (method == "GET" || method == "HEAD") {
            val httpUrl = HttpUrl.parse(url)!!.newBuilder()
            // For GET and HEAD, object data becomes query parameters: {a:1} on /x gives /x?a=1.
            // Data of any other type is dropped.
            if (data is JSONObject) {
                data.keys().forEach { httpUrl.addQueryParameter(it, data.optString(it)) }
            }
            builder.url(httpUrl.build()).method(method, null)
        } else {
            // The content-type header is found case-insensitively. Without one, the body is sent
            // as application/json.
            val contentType = header?.keys()?.asSequence()
                ?.firstOrNull { it.equals("content-type", true) }?.let { header.optString(it) }
                ?: "application/json"
            // A form content type with object data is url-encoded key by key. Anything else is
            // sent as the data's toString, so objects and arrays go out as JSON text and missing
            // or JSON-null data sends an empty body.
            val body = if (data is JSONObject && contentType.contains("x-www-form-urlencoded")) {
                FormBody.Builder().apply { data.keys().forEach { add(it, data.optString(it)) } }.build()
            } else {
                RequestBody.create(MediaType.parse(contentType), if (data == null || data == JSONObject.NULL) "" else data.toString())
            }
            builder.url(url).method(method, body)
        }
        // A positive timeout in milliseconds gets its own client built from the shared one. Zero
        // or an absent timeout keeps the shared client as it is.
        val timeout = param.optLong("timeout")
        val client = if (timeout > 0) {
            OkHttpUtil.getClient().newBuilder().callTimeout(timeout, TimeUnit.MILLISECONDS).build()
        } else {
            OkHttpUtil.getClient()
        }
        val taskId = param.optString("taskId")
        val dataType = param.optString("dataType", "json")
        val responseType = param.optString("responseType", "text")
        val call = client.newCall(builder.build())
        // The task is untracked before the body is read, so an abort during the read reports task
        // not found.
        enqueue(taskId, call, event, callback) { response ->
            untrack(taskId)
            val result = JSONObject()
            response.use {
                val body = it.body()
                try {
                    // The body can be consumed only once, so exactly one of bytes() or string() is
                    // called.
                    if (responseType == "arraybuffer") {
                        result.put("data", Base64.encodeToString(body?.bytes() ?: ByteArray(0), Base64.NO_WRAP))
                    } else {
                        val text = body?.string().orEmpty()
                        // With dataType "json", the text is only a candidate. Text that is not an
                        // object or array stays a string, so "42" stays the string "42".
                        result.put("data", if (dataType == "json") parseJson(text) else text)
                    }
                } catch (e: IOException) {
                    answer { callback.fail("$event:fail $e") }
                    return@enqueue
                }
                it.answer(callback, result)
            }
        }
    }

    private fun parseJson(text: String): Any = try {
        // nextValue would turn bare literals such as 42 or true into numbers or booleans. takeIf
        // keeps only objects and arrays, and the catch returns the raw text for empty or malformed
        // input.
        JSONTokener(text).nextValue().takeIf { it is JSONObject || it is JSONArray } ?: text
    } catch (e: Exception) {
        text
    }
}
