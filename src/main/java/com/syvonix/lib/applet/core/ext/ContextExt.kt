package com.syvonix.lib.applet.core.ext

import android.app.Activity
import android.content.Context
import android.os.Looper
import com.syvonix.lib.applet.utils.MainHandlerHolder

/**
 * Runs the action on the main thread: at once when already there, otherwise posted to it.
 */
fun Context.runOnUiThread(action: () -> Unit) {
    // Activity's own runOnUiThread also runs at once when already on the main thread.
    if (this is Activity) {
        runOnUiThread(action)
    } else if (Looper.myLooper() == Looper.getMainLooper()) {
        action()
    } else {
        MainHandlerHolder.getMainHandler().post(action)
    }
}
