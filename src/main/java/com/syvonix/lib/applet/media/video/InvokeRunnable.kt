/*
 * Adapts a Kotlin function to Runnable; each run calls it once.
 */
package com.syvonix.lib.applet.media.video

internal class InvokeRunnable(private val callback: () -> Unit) : Runnable {
    override fun run() {
        callback.invoke()
    }
}
