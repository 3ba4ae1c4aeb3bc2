/*
 * Moves the prepared callback onto the main thread. onPrepared posts to the main handler, and
 * subclasses receive onMainThreadEvent later from that queue.
 */
package com.syvonix.lib.applet.media.video.server

import com.syvonix.lib.applet.media.video.OnPrepared
import com.syvonix.lib.applet.utils.MainHandlerHolder

abstract class MainThreadCallback : OnPrepared.OnPreparedStub() {

    override fun onPrepared() {
        MainHandlerHolder.getMainHandler().post {
            onMainThreadEvent()
        }
    }

    abstract fun onMainThreadEvent()
}
