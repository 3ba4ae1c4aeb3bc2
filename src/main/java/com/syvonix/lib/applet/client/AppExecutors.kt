package com.syvonix.lib.applet.client

import android.os.Looper

/**
 * Thread checks for work that must run on a given thread.
 */
object AppExecutors {

    fun isMainThread(): Boolean {
        // A thread without a looper has a null myLooper() and counts as not main.
        return Looper.myLooper() == Looper.getMainLooper()
    }
}
