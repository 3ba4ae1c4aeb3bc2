/*
 * A bound Android service that keeps a list of remote FinAppCallback listeners and forwards
 * requests from the binder stub to them. onBind wraps this service in an AppletIpcStub, and the
 * stub's calls land on the public methods here. Most of these methods hand a lambda to dispatch.
 * dispatch broadcasts the lambda to every callback whose processId matches the given process, or
 * to all callbacks when the process is null. If a broadcast throws, the whole action is retried
 * once on a background thread after 500 ms. runRemoteCallbacks instead returns the canHandle
 * answer of the first matching callback.
 */
package com.syvonix.lib.applet.ipc

import android.app.Service
import android.content.Intent
import android.os.AsyncTask
import android.os.IBinder
import android.os.RemoteCallbackList
import android.os.SystemClock
import com.syvonix.lib.applet.client.FinAppTrace

class FinAppAIDLService : Service() {
    /**
     * RemoteCallbackList allows only one broadcast at a time, so every
     * beginBroadcast/finishBroadcast pair here runs inside synchronized(callbacks), the same lock
     * that register and unregister take.
     */
    private val callbacks = RemoteCallbackList<FinAppCallback>()

    override fun onBind(intent: Intent?) = AppletIpcStub(this).asBinder()

    fun wakeAll() {
        // Passing null as the target process means every registered callback receives onAppReady,
        // whatever its processId.
        dispatch(null) {
            it.onAppReady()
        }
    }

    fun registerCallback(callback: FinAppCallback) {
        synchronized(callbacks) {
            callbacks.register(callback)
        }
    }

    fun unregisterCallback(callback: FinAppCallback) {
        synchronized(callbacks) {
            callbacks.unregister(callback)
        }
    }

    /**
     * Returns canHandle from the first callback whose processId matches, and false when the list
     * is empty or nothing matches. Unlike dispatch, this has no retry on failure.
     */
    fun runRemoteCallbacks(finAppProcess: FinAppProcess): Boolean {
        synchronized(callbacks) {
            val callbackNum = callbacks.beginBroadcast()
            FinAppTrace.d(TAG, "runRemoteCallbacks number : $callbackNum")
            try {
                for (i in 0 until callbackNum) {
                    val callback = callbacks.getBroadcastItem(i)
                    if (callback.processId == finAppProcess.processId) {
                        // Returning from inside the try still runs the finally block, so the
                        // broadcast is closed before the answer leaves.
                        return callback.canHandle(finAppProcess.appId)
                    }
                }
            } finally {
                callbacks.finishBroadcast()
            }
            return false
        }

    }

    fun subscribeWebCallback(
        finAppProcess: FinAppProcess,
        customEmitName: String?,
        webViewIdsFilter: String?,
        storeWebView: Int,
        apiCallback: ApiCallback.ApiCallbackStub
    ) {
        dispatch(finAppProcess) {
            it.invokeApi(finAppProcess, customEmitName, webViewIdsFilter, storeWebView, apiCallback)
        }
    }

    fun requestBitmap(
        finAppProcess: FinAppProcess,
        bitmapCallback: BitmapCallback2.BitmapCallbackStub
    ) {
        dispatch(finAppProcess) {
            it.requestBitmap(finAppProcess, bitmapCallback)
        }
    }

    fun invokeApi(
        finAppProcess: FinAppProcess, event: String?,
        data: String?, webViewId: Int,
        apiCallback: ApiCallback.ApiCallbackStub
    ) {
        dispatch(finAppProcess) {
            it.invokeApiSync(finAppProcess, event, data, webViewId, apiCallback)
        }
    }

    fun requestApi(finAppProcess: FinAppProcess, apiCallback: ApiCallback.ApiCallbackStub) {
        dispatch(finAppProcess) {
            it.registerCallback(finAppProcess, apiCallback)
        }
    }


    fun sendApi(finAppProcess: FinAppProcess, name: String, data: String?, callback: ApiCallback.ApiCallbackStub?) {
        dispatch(finAppProcess) {
            it.invokeApiAsync(finAppProcess, name, data, callback)
        }
    }

    fun notifyProcessGone(finAppProcess: FinAppProcess) {
        dispatch(finAppProcess) {
            it.notifyState(finAppProcess)
        }
    }

    fun notifyProcessName(finAppProcess: FinAppProcess, processName: String?) {
        dispatch(finAppProcess) {
            it.sendEvent(finAppProcess, processName)
        }
    }

    /**
     * Every callback sharing the target processId receives the call, not only the first one.
     * Register, unregister and other broadcasts wait on the same lock until this pass finishes.
     */
    private fun dispatch(taskProcess: FinAppProcess?, function: (callback: FinAppCallback) -> Unit) {
        val action = {
            synchronized(callbacks) {
                val callbackNum = callbacks.beginBroadcast()
                FinAppTrace.d(TAG, "runRemoteCallbacks number : $callbackNum")
                try {
                    for (i in 0 until callbackNum) {
                        if (taskProcess == null) {
                            val callback = callbacks.getBroadcastItem(i)
                            function(callback)
                        } else {
                            val callback = callbacks.getBroadcastItem(i)
                            if (callback.processId == taskProcess.processId) {
                                function(callback)
                            }
                        }
                    }
                } finally {
                    callbacks.finishBroadcast()
                }
            }
        }
        // 执行出错时，延迟后再次尝试执行
        try {
            // The retry reruns the whole action, so callbacks reached before the failing one are
            // invoked a second time.
            action.invoke()
        } catch (e: Exception) {
            e.printStackTrace()
            // The retry goes to AsyncTask's shared thread pool, so dispatch returns at once and
            // the caller never sees whether the retry worked.
            RunCallbacksDelayTask(action).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }

    }

    /**
     * A one-shot delayed runner: it makes exactly one further attempt and only prints any
     * exception from it.
     */
    private class RunCallbacksDelayTask(
        private val action: () -> Unit
    ) : AsyncTask<Any, Any, Any>() {
        override fun doInBackground(vararg params: Any?): Any? {
            // This sleep blocks one pool thread for 500 ms before the action runs.
            SystemClock.sleep(500L)
            try {
                // 在子线程里执行
                action.invoke()
                FinAppTrace.d(TAG, "Delay runRemoteCallbacks")
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return null
        }
    }

    companion object {
        private const val TAG: String = "FinAppAIDLService"
    }
}
