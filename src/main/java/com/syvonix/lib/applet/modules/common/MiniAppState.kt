/*
 * Holds an initialization flag that isInitialized reports; the flag starts false, and two private
 * item lists sit beside it.
 */
package com.syvonix.lib.applet.modules.common

import java.util.ArrayList
import java.util.concurrent.CopyOnWriteArrayList

internal object MiniAppState {
    private var initialized = false

    private val cachedItems = ArrayList<Any>()

    private val concurrentItems = CopyOnWriteArrayList<Any>()

    fun isInitialized(): Boolean {
        return initialized
    }
}
