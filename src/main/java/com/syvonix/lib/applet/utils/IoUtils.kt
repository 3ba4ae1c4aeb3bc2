package com.syvonix.lib.applet.utils

import java.io.Closeable
import java.io.IOException

/**
 * Closing streams without caring about the errors of closing.
 */
object IoUtils {

    /**
     * Closes each non-null stream; an error on one does not stop the others.
     */
    @JvmStatic
    fun close(vararg closeables: Closeable?) {
        // Each close has its own try, so one failure does not skip the rest; nulls are passed
        // over; only IOException is caught.
        closeables.forEach {
            try {
                it?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    @JvmStatic
    fun closeQuietly(vararg closeables: Closeable?) {
        // Like close, but failures are dropped without a trace.
        closeables.forEach {
            try {
                it?.close()
            } catch (e: IOException) {
            }
        }
    }
}
