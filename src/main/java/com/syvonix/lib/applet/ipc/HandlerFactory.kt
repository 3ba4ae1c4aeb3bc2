/*
 * Creates a Handler on the main looper, for lazy initialization.
 */
package com.syvonix.lib.applet.ipc

import android.os.Handler
import android.os.Looper

internal object HandlerFactory : () -> Handler {

    override fun invoke() = Handler(Looper.getMainLooper())
}
