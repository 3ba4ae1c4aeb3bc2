package com.syvonix.lib.applet.lifecycle

/**
 * Receives lifecycle events; each callback does nothing unless overridden.
 */
interface LifecycleObserver {
    /**
     * The empty bodies let an observer override only the events it needs.
     */
    fun onCreate() {}
    fun onStart() {}
    fun onResume() {}
    fun onPause() {}
    fun onStop() {}
    fun onDestroy() {}
}
