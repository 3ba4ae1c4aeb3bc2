package com.syvonix.lib.applet.util.extension

object ListExtensions {

    /**
     * Hands each listener to [notifier], over a copy of the list so listeners may remove
     * themselves meanwhile.
     */
    @JvmStatic
    fun <T> notifyAll(listeners: Collection<T>, notifier: (T) -> Unit) {
        // Listeners added during the pass are called only on the next one.
        listeners.toList().forEach(notifier)
    }
}
