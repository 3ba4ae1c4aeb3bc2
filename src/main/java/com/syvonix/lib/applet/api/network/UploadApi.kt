/*
 * Uploads one local file as a multipart form for the applet. invoke resolves filePath through the
 * app config, rejects missing input and runs the domain check. It then builds a form with the
 * formData fields followed by the file part, wrapped in ProgressRequestBody to report progress.
 * The call runs through enqueue under taskId so operateUploadTask can abort it. The response text
 * comes back as data, together with statusCode and headers.
 */
package com.syvonix.lib.applet.api.network

import android.app.Activity
import com.syvonix.lib.applet.api.ApiHost
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.utils.OkHttpUtil
import com.syvonix.lib.applet.utils.ProgressRequestBody
import com.syvonix.lib.applet.utils.UploadProgressListener
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

/**
 * uploadFile: posts a local file (finfile://...) as the multipart part "name", with formData as
 * plain parts. Progress goes to the service as onUploadTaskStateChange events; the answer carries
 * statusCode and the response text as data.
 */
class UploadApi(activity: Activity, private val apiHost: ApiHost) : NetworkTaskHandler(activity) {

    override fun apis(): Array<String> = arrayOf("uploadFile")

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        val url = param.optString("url")
        val filePath = param.optString("filePath")
        val name = param.optString("name")
        // A missing app config gives a null file, and so the same failure as a bad path.
        val file = apiHost.getAppConfig()?.getLocalFile(activity, filePath)
        // isFile also rejects directories and paths that do not exist.
        if (url.isEmpty() || name.isEmpty() || file == null || !file.isFile) {
            callback.fail("$event:fail invalid url, name or filePath")
            return
        }
        if (!checkDomain(event, url, callback)) {
            return
        }
        val taskId = param.optString("taskId")
        // The formData fields are added before the file part, so they come first in the body. Each
        // value is sent in its string form.
        val multipart = MultipartBody.Builder().setType(MultipartBody.FORM)
        param.optJSONObject("formData")?.let { formData ->
            formData.keys().forEach { multipart.addFormDataPart(it, formData.optString(it)) }
        }
        // The part is named by name and carries the file's own name as its filename, with a
        // generic binary type whatever the file holds.
        multipart.addFormDataPart(name, file.name, RequestBody.create(MediaType.parse("application/octet-stream"), file))
        val body = ProgressRequestBody(multipart.build(), object : UploadProgressListener {
            // Starts at -1 so that the first report of 0 percent is sent.
            private var lastProgress = -1

            override fun onProgress(bytesWritten: Long, contentLength: Long, done: Boolean) {
                // For example, 300 of 1200 bytes gives 25. An unknown length keeps progress at 0,
                // so only one event is sent.
                val progress = if (contentLength > 0) (bytesWritten * 100 / contentLength).toInt() else 0
                if (progress == lastProgress) {
                    return
                }
                lastProgress = progress
                sendTaskEvent("onUploadTaskStateChange", JSONObject()
                    .put("taskId", taskId)
                    .put("state", "progressUpdate")
                    .put("progress", progress)
                    .put("totalBytesSent", bytesWritten)
                    .put("totalBytesExpectedToSend", contentLength))
            }
        })
        // The request is always a POST, with the header entries added as given.
        val request = Request.Builder().url(url).addHeaders(param.optJSONObject("header")).post(body).build()
        val call = OkHttpUtil.getClient().newCall(request)
        // The task is untracked before the response is read, so an abort from that point on finds
        // no task.
        enqueue(taskId, call, event, callback) { response ->
            untrack(taskId)
            response.use {
                // Only text is read back. A failed read answers fail instead of success.
                val data = try {
                    it.body()?.string().orEmpty()
                } catch (e: IOException) {
                    answer { callback.fail("$event:fail $e") }
                    return@enqueue
                }
                it.answer(callback, JSONObject().put("data", data))
            }
        }
    }
}
