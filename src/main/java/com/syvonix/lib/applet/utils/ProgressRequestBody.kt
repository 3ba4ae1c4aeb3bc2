package com.syvonix.lib.applet.utils

import com.syvonix.lib.applet.b.b.b0
import com.syvonix.lib.applet.b.b.v
import com.syvonix.lib.applet.b.c.c
import com.syvonix.lib.applet.b.c.d
import com.syvonix.lib.applet.b.c.h
import com.syvonix.lib.applet.b.c.n
import com.syvonix.lib.applet.b.c.t

class ProgressRequestBody(
    private val requestBody: b0,
    private val progressListener: UploadProgressListener
) : b0() {

    /**
     * Created once and reused, so repeated writes go through one wrapped sink instead of stacking
     * wrappers.
     */
    private var bufferedSink: d? = null

    override fun b(): v? = requestBody.b()

    override fun a(): Long = requestBody.a()

    /**
     * Writing through the wrapper is what drives the upload callbacks.
     */
    override fun a(sink: d) {
        if (bufferedSink == null) {
            bufferedSink = n.a(wrapSink(sink))
        }

        requestBody.a(bufferedSink!!)
        // 必须 flush，否则最后一部分数据可能不会被写入
        bufferedSink!!.flush()
    }

    private fun wrapSink(sink: t): t {
        return object : h(sink) {
            private var bytesWritten = 0L
            private var totalBytes = 0L

            override fun b(source: c, byteCount: Long) {
                super.b(source, byteCount)
                // A body length of 0 is re-read on each chunk; with length -1, done stays false.
                if (totalBytes == 0L) {
                    // 首次写入时读取请求体总长度
                    totalBytes = this@ProgressRequestBody.a()
                }
                bytesWritten += byteCount
                // Example: 3 chunks of 1024 bytes for a 3072-byte body report done only on the
                // third call.
                progressListener.onProgress(bytesWritten, totalBytes, bytesWritten == totalBytes)
            }
        }
    }
}
