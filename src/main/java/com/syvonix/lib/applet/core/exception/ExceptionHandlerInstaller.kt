package com.syvonix.lib.applet.core.exception

import android.util.Log

/**
 * Puts the SDK's handler in front of the process's default uncaught-exception handler: the crash
 * is written to the log under the SDK's tag, then handed to the handler that was there before, so
 * the host app's own crash handling still runs.
 */
object ExceptionHandlerInstaller {

    private const val TAG = "FinAppException"

    fun install() {
        // Read before replacing, so each crash still reaches the earlier handler. A second install
        // wraps the first, and each crash is then logged twice.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            Log.e(TAG, "uncaught exception in thread ${thread.name}", throwable)
            previous?.uncaughtException(thread, throwable)
        }
    }
}
