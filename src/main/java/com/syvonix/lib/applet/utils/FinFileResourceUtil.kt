package com.syvonix.lib.applet.utils

import android.content.Context
import android.net.Uri
import android.os.Build
import android.util.Base64
import android.webkit.WebResourceResponse
import com.syvonix.lib.applet.codec.HexUtils
import com.syvonix.lib.applet.main.FinAppDataSource
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.nio.charset.Charset
import java.util.HashMap
import java.util.zip.ZipFile
import kotlin.jvm.JvmStatic

object FinFileResourceUtil {
    /**
     * Prefix of the local paths handed to getLocalFileAbsolutePath; it never appears in request
     * URLs.
     */
    const val SCHEME = "finfile://"
    const val FAKE_SCHEME = "https://"
    const val KEY_IDENTIFY_TYPE = "_type"
    const val VALUE_IDENTIFY_TYPE = "finfile"

    const val KEY_EVENT = "event"

    const val TEMP_FILE_AUDIO_FIX = "audioframe.tmp"
    const val TEMP_FILE_CAMERA_FIX = "cameraframe.tmp"

    /**
     * The headers are attached only on API 21 and above; older versions get the response without
     * them.
     */
    private fun addOriginAccess(response: WebResourceResponse) {
        val headers = HashMap<String, String>()
        headers["Access-Control-Allow-Origin"] = "*"
        headers["Access-Control-Allow-Headers"] = "Content-Type"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            response.responseHeaders = headers
        }
    }

    @JvmStatic
    fun getTempFinFile(context: Context, fix: String): File {
        val tmpDir = FinAppDataSource.appConfig.getMiniAppTempPath(context)
        return File(tmpDir, fix)
    }

    @JvmStatic
    fun getFinFileResource(context: Context, url: String?): WebResourceResponse? {
        try {
            if (url.isNullOrEmpty()) {
                return null
            }
            val uri = Uri.parse(url)
            if (uri.getQueryParameter(KEY_IDENTIFY_TYPE) != VALUE_IDENTIFY_TYPE) {
                return null
            }
            var response: WebResourceResponse? = null
            when (uri.getQueryParameter(KEY_EVENT)) {
                // 小程序本地数据包
                "readZipEntry" -> response = readZipEntry(context, url)

                // 相机组件
                "cameraFrameListenerStart" -> response = cameraFrameListenerStart(context, uri)
                "onFrameRecorded" -> response = onFrameRecorded(context, uri)
            }
            return response
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    @JvmStatic
    fun createTempUrl(file: File, vararg params: Pair<String, String>): String {
        val builder = StringBuilder()
        builder.append(FAKE_SCHEME)
        builder.append(file.name)
        builder.append("?")
        builder.append("$KEY_IDENTIFY_TYPE=$VALUE_IDENTIFY_TYPE")
        params.forEach {
            builder.append("&${it.first}=${it.second}")
        }
        return builder.toString()
    }

    /**
     * The host is used as a file name and is rejected when empty, "." or "..", or when it holds a
     * slash or backslash, so it stays a single path segment.
     */
    private fun fileNameOf(uri: Uri): String? {
        val name = uri.host ?: return null
        if (name.isEmpty() || name == "." || name == ".." || name.contains('/') || name.contains('\\')) {
            return null
        }
        return name
    }

    // 相机参数
    private fun cameraFrameListenerStart(context: Context, uri: Uri): WebResourceResponse? {
        // Reads length bytes at skip from temp/<name> as an NV21 frame, rotates it by
        // devicePosition, crops a centred width by height window and returns the encoded result.
        val name = fileNameOf(uri) ?: return null
        val path = "${SCHEME}temp/$name"

        val file = File(FinAppDataSource.appConfig.getLocalFileAbsolutePath(context, path))
        if (!file.exists()) {
            return null
        }

        val skip = uri.getQueryParameter("skip")?.toLongOrNull() ?: return null
        val length = uri.getQueryParameter("length")?.toIntOrNull() ?: return null
        val devicePosition = uri.getQueryParameter("devicePosition") ?: return null
        val originWidth = uri.getQueryParameter("originWidth")?.toIntOrNull() ?: return null
        val originHeight = uri.getQueryParameter("originHeight")?.toIntOrNull() ?: return null
        val width = uri.getQueryParameter("width")?.toIntOrNull() ?: return null
        val height = uri.getQueryParameter("height")?.toIntOrNull() ?: return null

        // For example, with a file of 1000 bytes, skip 400 and length 700, the check rejects the
        // request because 700 exceeds the 600 bytes left.
        if (skip < 0 || length < 0 || length > file.length() - skip) {
            return null
        }

        val fis = FileInputStream(file)
        val nv21 = ByteArray(length)
        fis.skip(skip)
        fis.read(nv21)
        fis.close()

        // A devicePosition other than front or back, or a null rotation result, ends with null.
        val rotate0 = when (devicePosition) {
            "front" -> {
                com.syvonix.lib.applet.media.camera.frame.AudioFrameProcessor.rotateFront(nv21, originWidth, originHeight)
            }
            "back" -> {
                com.syvonix.lib.applet.media.camera.frame.AudioFrameProcessor.rotateBack(nv21, originWidth, originHeight)
            }
            else -> {
                null
            }
        } ?: return null

        // After rotation the frame's width and height are swapped
        val outputWidth = originWidth + originHeight
        // These reduce to borderHeight = originWidth and borderWidth = originHeight; e.g. 640 by
        // 480 gives outputWidth 1120, borderHeight 640, borderWidth 480.
        val borderHeight = outputWidth - originHeight
        val borderWidth = outputWidth - originWidth

        // The offsets centre the crop; with borderWidth 480 and width 360 the x offset is 60, and
        // with borderHeight 640 and height 480 the y offset is 80.
        val cropShape = com.syvonix.lib.applet.media.camera.frame.AudioFrameProcessor.crop(rotate0, borderWidth, borderHeight, (borderWidth - width) / 2, (borderHeight - height) / 2, width, height) ?: return null
        val cropImage = com.syvonix.lib.applet.media.camera.frame.AudioFrameProcessor.encodeFrame(cropShape, width, height) ?: return null
        val response = WebResourceResponse("application/octet-stream", "binary", ByteArrayInputStream(cropImage))
        addOriginAccess(response)
        return response
    }

    private fun onFrameRecorded(context: Context, uri: Uri): WebResourceResponse? {
        // Same lookup and bounds rule as the camera handler, but the frameSize bytes at offset are
        // returned raw without conversion.
        val name = fileNameOf(uri) ?: return null
        val path = "${SCHEME}temp/$name"

        val file = File(FinAppDataSource.appConfig.getLocalFileAbsolutePath(context, path))
        if (!file.exists()) {
            return null
        }

        val offset = uri.getQueryParameter("offset")?.toLongOrNull() ?: return null
        val frameSize = uri.getQueryParameter("frameSize")?.toIntOrNull() ?: return null

        if (offset < 0 || frameSize < 0 || frameSize > file.length() - offset) {
            return null
        }

        val fis = FileInputStream(file)
        val nv21 = ByteArray(frameSize)
        fis.skip(offset)
        fis.read(nv21)
        fis.close()

        val response = WebResourceResponse("application/octet-stream", "binary", ByteArrayInputStream(nv21))
        addOriginAccess(response)
        return response
    }

    // 小程序本地数据包
    private fun readZipEntry(context: Context, url: String): WebResourceResponse? {
        val uri = Uri.parse(url)

        val name = fileNameOf(uri) ?: return null
        val path = "$SCHEME$name"

        val file = File(FinAppDataSource.appConfig.getLocalFileAbsolutePath(context, path))
        // A missing path or entry makes getEntry or size throw, and getFinFileResource then
        // returns null.
        val zip = ZipFile(file)

        val zipPath = uri.getQueryParameter("path")

        val encoding = uri.getQueryParameter("encoding") ?: "binary"

        // By default the read starts at 0, and length -1 means the rest of the entry.
        val position = uri.getQueryParameter("position")?.toIntOrNull() ?: 0
        val length = uri.getQueryParameter("length")?.toIntOrNull() ?: -1

        val zipEntry = zip.getEntry(zipPath)
        val entrySize = zipEntry.size
        if (position < 0 || length < -1) {
            zip.close()
            return null
        }
        // ZipEntry.size is -1 when unknown, which skips this check; e.g. for an entry of 100
        // bytes, position 90 with length 20 is rejected because only 10 bytes remain.
        if (entrySize >= 0 && (position > entrySize || (length != -1 && length > entrySize - position))) {
            zip.close()
            return null
        }
        // For length -1 the buffer spans from position to the end of the entry.
        val bufferLength = if (length == -1) (zipEntry.size - position).toInt() else length
        val inputStream = zip.getInputStream(zipEntry)
        val buffer = ByteArray(bufferLength)
        inputStream.skip(position.toLong())
        var totalRead = 0
        // A single read may return fewer bytes, so the loop continues until the buffer is full or
        // the stream ends; at an early end the trailing bytes stay zero.
        while (totalRead < bufferLength) {
            val count = inputStream.read(buffer, totalRead, bufferLength - totalRead)
            if (count < 0) break
            totalRead += count
        }

        inputStream.close()
        zip.close()

        // Binary encoding returns the bytes as they are; hex, base64 and charset decoding return
        // text that is re-encoded as UTF-8.
        val response = if (encoding == "binary") {
            WebResourceResponse("application/octet-stream", "binary", ByteArrayInputStream(buffer))
        } else {
            val data = when (encoding) {
                "hex" -> HexUtils.toHexString(buffer)
                "base64" -> Base64.encodeToString(buffer, Base64.NO_WRAP)
                else -> {
                    // Any other encoding name yields null; the archive is already closed at this
                    // point.
                    val charset = getCharset(encoding) ?: return null
                    String(buffer, charset)
                }
            }
            WebResourceResponse("text/plain", "UTF-8", ByteArrayInputStream(data.toByteArray()))
        }

        addOriginAccess(response)
        return response
    }

    /**
     * The first group goes to Charset.forName as written, the UCS-2 and UTF-16LE spellings map to
     * UTF_16LE, and every other name gives null.
     */
    private fun getCharset(encoding: String): Charset? {
        return when (encoding) {
            "utf-8", "utf8", "latin1", "ascii" -> Charset.forName(encoding)
            "ucs2", "ucs-2", "utf16le", "utf-16le" -> Charsets.UTF_16LE
            else -> null
        }
    }
}
