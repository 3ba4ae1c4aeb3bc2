package com.syvonix.lib.applet.utils

import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File

/**
 * Downloads a url into a file with one shared HTTP client.
 */
class FileDownloader {

    /**
     * Built on the first download and then reused, so all downloads share its connection pool.
     */
    private val client by lazy { OkHttpClient() }

    /**
     * Blocking; false when the answer is not a success or the transfer fails.
     */
    fun download(url: String, target: File): Boolean {
        return try {
            client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                val body = response.body()
                if (!response.isSuccessful || body == null) {
                    // Returning from inside use still closes the response.
                    return false
                }
                target.parentFile?.mkdirs()
                // An existing target is overwritten; any error during the copy ends in false.
                body.byteStream().use { input -> target.outputStream().use { input.copyTo(it) } }
                true
            }
        } catch (e: Exception) {
            false
        }
    }
}
