package com.syvonix.lib.applet.util.extension

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

/**
 * Cached pool: idle threads are reused, new ones created when all are busy.
 */
private val asyncExecutor = Executors.newCachedThreadPool()

/**
 * Bound to the main looper, so posted blocks run on the main thread.
 */
private val mainHandler = Handler(Looper.getMainLooper())

/**
 * Runs [block] on a background thread.
 */
fun runAsync(block: () -> Unit) {
    asyncExecutor.execute(block)
}

/**
 * Runs [block] on the main thread: at once when already there, otherwise posted.
 */
fun Context.runOnUiThread(block: () -> Unit) {
    // On the main thread block runs before this returns.
    if (Looper.myLooper() == Looper.getMainLooper()) {
        block()
    } else {
        mainHandler.post(block)
    }
}
