/*
 * Wraps an AsyncTask so that a block runs on a worker thread with the given input as its receiver,
 * and its outcome reaches optional callbacks on the main thread. Callers chain setOnSuccess,
 * setOnError and bindLifecycle, then call start. A thrown error is reported through a post to the
 * main handler. A non-null result goes through onPostExecute. Every terminal path that fires
 * callbacks then clears them all.
 */
package com.syvonix.lib.applet.utils

import android.os.AsyncTask
import com.syvonix.lib.applet.lifecycle.LifecycleListener
import com.syvonix.lib.applet.modules.base.BaseActivity

/**
 * A null result from block, whether returned or caused by a failure, never reaches the success
 * callback.
 */
class BackgroundTask<I, O>(private val input: I, private val block: I.() -> O) : AsyncTask<I, Int, O?>() {
    private var onSuccessCallback: ((O)->Unit)? = null
    private var onErrorCallback: ((Throwable)->Unit)? = null
    private var onCancelCallback: (()->Unit)? = null
    private var onFinallyCallback: (()->Unit)? = null
    private var onPreExecuteCallback: (()->Unit)? = null

    /**
     * Set true in onPreExecute and false on finish, error or cancel; only the bindLifecycle
     * listener reads it.
     */
    private var running: Boolean = false

    /**
     * AsyncTask lets an instance execute only once, so a second start throws
     * IllegalStateException.
     */
    fun start(): BackgroundTask<I, O> {
        execute(input)
        return this
    }

    override fun onPreExecute() {
        running = true
        onPreExecuteCallback?.invoke()
    }

    /**
     * params[0] is the input passed by start, used as the receiver of block.
     */
    override fun doInBackground(vararg params: I): O? {
        return try {
            block(params[0])
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
            // doInBackground runs off the main thread, so the error callbacks are posted to the
            // main handler; the null returned below makes onPostExecute skip them.
            MainHandlerHolder.getMainHandler().post {
                onErrorCallback?.invoke(throwable)
                onFinallyCallback?.invoke()
                running = false
                clearCallbacks()
            }
            null
        }
    }

    /**
     * Runs on the main thread; for a null result it only resets running and keeps the callbacks
     * set.
     */
    override fun onPostExecute(result: O?) {
        running = false
        if (result != null) {
            onSuccessCallback?.invoke(result)
            onFinallyCallback?.invoke()
            clearCallbacks()
        }
    }

    /**
     * AsyncTask calls this instead of onPostExecute once cancel has been requested.
     */
    override fun onCancelled() {
        running = false
        onCancelCallback?.invoke()
        onFinallyCallback?.invoke()
        clearCallbacks()
    }

    fun setOnError(onError: (Throwable)->Unit): BackgroundTask<I, O> {
        onErrorCallback = onError
        return this
    }

    fun setOnSuccess(onSuccess: (O)->Unit): BackgroundTask<I, O> {
        onSuccessCallback = onSuccess
        return this
    }

    /**
     * Cancels with interruption when the activity is destroyed while the task is still running;
     * each call adds another listener.
     */
    fun bindLifecycle(activity: BaseActivity): BackgroundTask<I, O> {
        activity.lifecycleRegistry.addListener(object : LifecycleListener {
            override fun onDestroy() {
                if (running) {
                    cancel(true)
                }
            }

            override fun onStart() {}
            override fun onCreate() {}
            override fun onPause() {}
            override fun onResume() {}
            override fun onStop() {}
        })
        return this
    }

    /**
     * Dropping the lambdas after a terminal event releases whatever they capture.
     */
    private fun clearCallbacks() {
        onPreExecuteCallback = null
        onSuccessCallback = null
        onErrorCallback = null
        onCancelCallback = null
        onFinallyCallback = null
    }
}
