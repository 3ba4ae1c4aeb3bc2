package com.syvonix.lib.applet.util.extension

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

/**
 * Runs work on the thread it needs in the host process: WebView settings and host handlers on the
 * main thread (binder calls arrive on binder threads), network lookups off it.
 */
object WebViewSetup {

    /**
     * A cached pool starts a thread when none is idle and reuses idle ones, so a slow lookup never
     * holds back another doAsync call.
     */
    private val executor = Executors.newCachedThreadPool()

    /**
     * Applies the process-wide WebView settings in [block] on the main thread, at once when
     * already there.
     */
    fun setup(context: Context, block: () -> Unit) {
        runWithContext(context, block)
    }

    /**
     * Runs [block] on a background thread with [receiver] as its receiver.
     */
    fun <T> doAsync(receiver: T, block: T.() -> Unit) {
        executor.execute {
            receiver.block()
        }
    }

    /**
     * Runs [block] on the main thread of [context]: at once when already there, otherwise posted.
     */
    fun runWithContext(context: Context, block: () -> Unit) {
        // On the main thread the block runs before this returns, so callers there see its effects
        // at once; from any other thread it runs later.
        if (Looper.myLooper() == context.mainLooper) {
            block()
        } else {
            Handler(context.mainLooper).post(block)
        }
    }
}
