package com.syvonix.lib.applet.utils

import okhttp3.RequestBody
import okhttp3.MediaType
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.Okio
import okio.Sink

class ProgressRequestBody(
    private val requestBody: RequestBody,
    private val progressListener: UploadProgressListener
) : RequestBody() {

    /**
     * Made anew for each write around the sink that write is given, so a body written again (a
     * retry) reaches its own request and counts its progress from 0.
     */
    private var bufferedSink: BufferedSink? = null

    override fun contentType(): MediaType? = requestBody.contentType()

    override fun contentLength(): Long = requestBody.contentLength()

    /**
     * Writing through the wrapper is what drives the upload callbacks.
     */
    override fun writeTo(sink: BufferedSink) {
        bufferedSink = Okio.buffer(wrapSink(sink))

        requestBody.writeTo(bufferedSink!!)
        // 必须 flush，否则最后一部分数据可能不会被写入
        bufferedSink!!.flush()
    }

    private fun wrapSink(sink: Sink): Sink {
        return object : ForwardingSink(sink) {
            private var bytesWritten = 0L
            private var totalBytes = 0L

            override fun write(source: Buffer, byteCount: Long) {
                super.write(source, byteCount)
                // A body length of 0 is re-read on each chunk; with length -1, done stays false.
                if (totalBytes == 0L) {
                    // 首次写入时读取请求体总长度
                    totalBytes = this@ProgressRequestBody.contentLength()
                }
                bytesWritten += byteCount
                // Example: 3 chunks of 1024 bytes for a 3072-byte body report done only on the
                // third call.
                progressListener.onProgress(bytesWritten, totalBytes, bytesWritten == totalBytes)
            }
        }
    }
}
