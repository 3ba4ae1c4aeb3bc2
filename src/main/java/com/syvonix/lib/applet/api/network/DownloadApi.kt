/*
 * Downloads a URL into a file for the applet and reports progress while the body streams. invoke
 * validates the url and app config and runs the domain check. It then hands the OkHttp call to the
 * shared enqueue, which tracks it by taskId so operateDownloadTask can abort it. On a response,
 * the body is wrapped for progress and copied to the target file. The task is then untracked, and
 * the answer with statusCode and headers is posted back. extension picks the suffix of temp files.
 */
package com.syvonix.lib.applet.api.network

import android.app.Activity
import android.webkit.MimeTypeMap
import com.syvonix.lib.applet.api.ApiHost
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.utils.DownloadProgressListener
import com.syvonix.lib.applet.utils.OkHttpUtil
import com.syvonix.lib.applet.utils.ProgressResponseBody
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import java.io.File
import java.io.IOException

/**
 * downloadFile: saves the response body in the applet's temp dir (answer: tempFilePath
 * "finfile://tmp_...") or, with filePath, at that user-data path (answer: filePath). Progress goes
 * to the service as onDownloadTaskStateChange events.
 */
class DownloadApi(activity: Activity, private val apiHost: ApiHost) : NetworkTaskHandler(activity) {

    override fun apis(): Array<String> = arrayOf("downloadFile")

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        val url = param.optString("url")
        val appConfig = apiHost.getAppConfig()
        // appConfig is needed to resolve either target path, so its absence fails the same way as
        // an empty url.
        if (url.isEmpty() || appConfig == null) {
            callback.fail("$event:fail invalid url")
            return
        }
        if (!checkDomain(event, url, callback)) {
            return
        }
        val filePath = param.optString("filePath")
        val taskId = param.optString("taskId")
        val request = Request.Builder().url(url).addHeaders(param.optJSONObject("header")).build()
        val call = OkHttpUtil.getClient().newCall(request)
        // This block runs on an OkHttp worker thread, so every answer and event inside it goes
        // through answer or sendTaskEvent.
        enqueue(taskId, call, event, callback) { response ->
            response.use {
                val result = JSONObject()
                // A given filePath wins over the temp dir. The answer reports the path in the
                // applet's own form, not the absolute file path.
                val target = if (filePath.isNotEmpty()) {
                    result.put("filePath", filePath)
                    File(appConfig.getUserDataFileAbsolutePath(activity, filePath))
                } else {
                    val name = "tmp_${System.currentTimeMillis()}${extension(it)}"
                    result.put("tempFilePath", "finfile://$name")
                    File(appConfig.getMiniAppTempPath(activity), name)
                }
                try {
                    val body = ProgressResponseBody(it.body()!!, object : DownloadProgressListener {
                        // Starts at -1 so that the first report of 0 percent is still sent.
                        private var lastProgress = -1

                        override fun onProgress(bytesRead: Long, contentLength: Long, done: Boolean) {
                            // For example, 512 of 2048 bytes gives 25. An unknown length (0 or
                            // less) keeps progress at 0, so only one event is sent.
                            val progress = if (contentLength > 0) (bytesRead * 100 / contentLength).toInt() else 0
                            // Events go out only when the whole percent changes, so there are at
                            // most 101 events per download.
                            if (progress == lastProgress) {
                                return
                            }
                            lastProgress = progress
                            sendTaskEvent("onDownloadTaskStateChange", JSONObject()
                                .put("taskId", taskId)
                                .put("state", "progressUpdate")
                                .put("progress", progress)
                                .put("totalBytesWritten", bytesRead)
                                .put("totalBytesExpectedToWrite", contentLength))
                        }
                    })
                    // Creates any missing folders of a nested user-data path before the file is
                    // opened.
                    target.parentFile?.mkdirs()
                    target.outputStream().use { out -> body.byteStream().copyTo(out) }
                } catch (e: IOException) {
                    // A failed write has to end the task here, because enqueue leaves untracking
                    // to the response block.
                    untrack(taskId)
                    answer { callback.fail("$event:fail $e") }
                    return@enqueue
                }
                // The task is untracked before the answer is posted, so a later abort of this
                // taskId reports task not found.
                untrack(taskId)
                it.answer(callback, result)
            }
        }
    }

    /** The extension of the url's last path segment, else the one of the response's type. */
    private fun extension(response: Response): String {
        // This is the last segment of the final request url, which after redirects may differ from
        // the url that was asked for.
        val segment = response.request().url().pathSegments().lastOrNull().orEmpty()
        if (segment.contains('.')) {
            return "." + segment.substringAfterLast('.')
        }
        val type = response.body()?.contentType()?.let { "${it.type()}/${it.subtype()}" }
        // For example, a path without a dot and a Content-Type of image/png gives ".png". A
        // missing or unknown type gives no extension.
        return MimeTypeMap.getSingleton().getExtensionFromMimeType(type)?.let { ".$it" } ?: ""
    }
}
