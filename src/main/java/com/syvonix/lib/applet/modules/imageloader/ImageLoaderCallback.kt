package com.syvonix.lib.applet.modules.imageloader

/**
 * The result of one image load: the loaded value, or a failure. It may be called on a worker
 * thread.
 */
interface ImageLoaderCallback<R> {

    /**
     * May run on a worker thread, so view updates must be posted to the main thread.
     */
    fun onLoadSuccess(r: R)

    /**
     * Carries no cause.
     */
    fun onLoadFailure()
}
