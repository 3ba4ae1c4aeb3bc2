package com.syvonix.lib.applet.utils

import com.syvonix.lib.applet.b.b.d0
import com.syvonix.lib.applet.b.b.v
import com.syvonix.lib.applet.b.c.c
import com.syvonix.lib.applet.b.c.e
import com.syvonix.lib.applet.b.c.i
import com.syvonix.lib.applet.b.c.n
import com.syvonix.lib.applet.b.c.u

class ProgressResponseBody(
    private val responseBody: d0,
    private val progressListener: DownloadProgressListener
) : d0() {

    /**
     * Cached so callers reading q() twice share one counting source and the running total.
     */
    private var bufferedSource: e? = null

    override fun o(): Long = responseBody.o()

    override fun p(): v? = responseBody.p()

    override fun q(): e {
        if (bufferedSource == null) {
            bufferedSource = n.a(wrapSource(responseBody.q()))
        }
        return bufferedSource!!
    }

    private fun wrapSource(source: u): u {
        return object : i(source) {
            private var totalBytesRead = 0L

            override fun c(sink: c, byteCount: Long): Long {
                val bytesRead = super.c(sink, byteCount)
                // Returns the number of bytes read, or -1 if this source is exhausted.
                totalBytesRead += if (bytesRead != -1L) bytesRead else 0
                // Done is signalled only by the exhausted read, so listeners get a final call with
                // no new bytes.
                progressListener.onProgress(totalBytesRead, responseBody.o(), bytesRead == -1L)
                return bytesRead
            }
        }
    }
}
