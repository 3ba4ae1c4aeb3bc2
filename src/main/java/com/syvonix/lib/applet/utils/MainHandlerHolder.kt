/*
 * Hands out one main-looper Handler, created on first request; Kotlin's default lazy is
 * synchronized, so all threads share it.
 */
package com.syvonix.lib.applet.utils

import android.os.Handler
import android.os.Looper

object MainHandlerHolder {
    private val mainHandlerLazy = lazy(MainHandlerFactory)
    @JvmStatic
    fun getMainHandler(): Handler = mainHandlerLazy.value
    private object MainHandlerFactory : () -> Handler {
        override fun invoke() = Handler(Looper.getMainLooper())
    }
}
