package com.syvonix.lib.applet.sync

/**
 * Framework loading of a local applet start; its listener hears whether the framework is ready.
 */
object FrameworkLoader {

    /**
     * success is false when the framework is not ready.
     */
    interface OnResultListener {
        fun onResult(success: Boolean)
    }
}
