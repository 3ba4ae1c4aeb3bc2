package com.syvonix.lib.applet.main

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.os.Bundle
import android.os.IBinder
import android.os.Process
import android.webkit.ValueCallback
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.ipc.AidlServerApi
import com.syvonix.lib.applet.ipc.ApiCallback
import com.syvonix.lib.applet.ipc.BitmapCallback2
import com.syvonix.lib.applet.ipc.FinAppAIDLService
import com.syvonix.lib.applet.ipc.FinAppCallback
import com.syvonix.lib.applet.ipc.FinAppProcess
import com.syvonix.lib.applet.ipc.FinAppProcessPool
import com.syvonix.lib.applet.ipc.IFinAppAidlServer
import com.syvonix.lib.applet.modules.base.BaseActivity

/**
 * Base of the applet activities. It binds to the main process's [FinAppAIDLService], registers
 * its [FinAppCallback] there (the main process reaches the applet through it) and runs calls on
 * the main process's [IFinAppAidlServer], holding them until the binding is made. The hooks below
 * are what the main process's calls end in; subclasses fill them in.
 */
open class FinAppBaseActivity : BaseActivity() {

    private var aidlServer: IFinAppAidlServer? = null
    /**
     * True only when bindService succeeded. unbindService is called only while this is true, since
     * unbinding a connection that is not bound throws.
     */
    private var serviceBound = false
    /**
     * Calls made while unbound. They are guarded by this list's own lock and are taken and cleared
     * in one step.
     */
    private val pendingAidlServerApis = mutableListOf<AidlServerApi>()
    private val finAppCallback = AppletCallback()

    /**
     * Binder death is reported on a binder thread, so the reset and the rebind are moved to the
     * main thread.
     */
    private val deathRecipient = IBinder.DeathRecipient {
        runOnUiThread {
            aidlServer = null
            checkBindAppletWithMainProcess()
        }
    }

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            FinAppTrace.d(TAG, "onServiceConnected")
            // A null binder leaves aidlServer unset, so queued calls keep waiting.
            val server = IFinAppAidlServer.Stub.asInterface(service) ?: return
            try {
                service?.linkToDeath(deathRecipient, 0)
                server.registerSession(finAppCallback)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // aidlServer is set even when linkToDeath or registerSession throws, so queued calls
            // still run.
            aidlServer = server
            // Queued calls run only after aidlServer is set, in the order they came.
            runPendingAidlServerApis()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            FinAppTrace.d(TAG, "onServiceDisconnected")
            // Calls made from now on are queued until onServiceConnected runs again.
            aidlServer = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FinAppProcessClient.appletProcessActivity = this
        bindAidlServer()
    }

    /** The lifecycle listeners hear of the end first; then the main process lets go of this applet. */
    override fun onDestroy() {
        super.onDestroy()
        try {
            // The session is unregistered before unbinding, while the binder can still carry the
            // call.
            aidlServer?.unregisterSession(finAppCallback)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (serviceBound) {
            // Cleared before unbinding, so a later checkBindAppletWithMainProcess or onDestroy
            // does not unbind again.
            serviceBound = false
            unbindService(serviceConnection)
        }
        aidlServer = null
        // Cleared only while it still points at this activity, so a newer activity that set it is
        // kept.
        if (FinAppProcessClient.appletProcessActivity === this) {
            FinAppProcessClient.appletProcessActivity = null
        }
    }

    private fun bindAidlServer() {
        serviceBound = bindService(Intent(this, FinAppAIDLService::class.java), serviceConnection, Context.BIND_AUTO_CREATE)
    }

    /**
     * Runs api on the main process's server now when bound, otherwise once the binding is made,
     * in the order the calls came. A failing call is printed and does not stop the others.
     */
    fun invokeAidlServerApi(name: String, api: (IFinAppAidlServer) -> Any?) {
        // Read once, so a disconnect between the check and the call cannot make it null.
        val server = aidlServer
        if (server == null) {
            FinAppTrace.d(TAG, "invokeAidlServerApi $name pending")
            synchronized(pendingAidlServerApis) {
                pendingAidlServerApis.add(AidlServerApi(name, api))
            }
            return
        }
        runAidlServerApi(server, AidlServerApi(name, api))
    }

    private fun runPendingAidlServerApis() {
        val server = aidlServer ?: return
        val apis = synchronized(pendingAidlServerApis) {
            // The calls are copied and the list cleared under the lock; the binder calls then run
            // outside the lock.
            pendingAidlServerApis.toList().also { pendingAidlServerApis.clear() }
        }
        apis.forEach { runAidlServerApi(server, it) }
    }

    private fun runAidlServerApi(server: IFinAppAidlServer, aidlServerApi: AidlServerApi) {
        FinAppTrace.d(TAG, "invokeAidlServerApi ${aidlServerApi.name}")
        try {
            // The return value is dropped; only exceptions are caught.
            aidlServerApi.api(server)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /** Counts one more use of the applet in the main process's stores. */
    fun recordAppletUsage(appId: String?) {
        invokeAidlServerApi("recordAppletUsage") {
            it.recordAppletUsage(appId)
        }
    }

    // The hooks the main process's calls end in.

    /** Whether the applet is still loading; the main process then does not launch it again. */
    open fun ifLoadingStatusMoveTaskToFront(appId: String?): Boolean = false

    /** The main process has gone: the binding is made again. */
    open fun checkBindAppletWithMainProcess() {
        // The old binding is dropped only when one was made, then a new one is requested.
        if (serviceBound) {
            serviceBound = false
            try {
                unbindService(serviceConnection)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        bindAidlServer()
    }

    /** The main process closes the applet of finAppProcess; action closes this one. */
    open fun checkFinAppProcess(finAppProcess: FinAppProcess, action: () -> Unit) {}

    /** Another applet navigated back to this one, with its result. */
    open fun onNavigateBackApp(result: String?) {}

    /** The main process was restarted and asks the applets to tell it about themselves. */
    open fun syncApp() {}

    open fun capturePicture(): Bitmap? = null

    open fun webSubscribeCallbackHandler(event: String?, params: String?, viewId: Int, valueCallback: ValueCallback<String>?) {}

    open fun serviceSubscribeCallbackHandler(event: String?, params: String?, viewId: Int, valueCallback: ValueCallback<String>?) {}

    open fun getCurrentWebViewURL(valueCallback: ValueCallback<String>?) {}

    /**
     * The main process's handle on this applet. Its calls arrive on binder threads and are passed
     * to the hooks on the main thread; answers go back through the callbacks given.
     */
    private inner class AppletCallback : FinAppCallback.Stub() {

        /**
         * This tells the main process which process the applet runs in.
         */
        override fun getProcessId(): Int = Process.myPid()

        override fun onAppReady() {
            runOnUiThread { syncApp() }
        }

        /**
         * Answered on the binder thread, not the main thread, because the result is returned
         * directly.
         */
        override fun canHandle(appId: String?): Boolean = ifLoadingStatusMoveTaskToFront(appId)

        override fun invokeApi(finAppProcess: FinAppProcess?, event: String?, params: String?, viewId: Int, callback: ApiCallback?) {
            runOnUiThread {
                webSubscribeCallbackHandler(event, params, viewId, answer(callback))
            }
        }

        override fun invokeApiSync(finAppProcess: FinAppProcess?, event: String?, params: String?, viewId: Int, callback: ApiCallback?) {
            runOnUiThread {
                serviceSubscribeCallbackHandler(event, params, viewId, answer(callback))
            }
        }

        override fun registerCallback(finAppProcess: FinAppProcess?, callback: ApiCallback?) {
            runOnUiThread {
                getCurrentWebViewURL(answer(callback))
            }
        }

        override fun requestBitmap(finAppProcess: FinAppProcess?, callback: BitmapCallback2?) {
            runOnUiThread {
                val bitmap = capturePicture()
                try {
                    callback?.onResult(bitmap)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        override fun invokeApiAsync(finAppProcess: FinAppProcess?, name: String?, data: String?, callback: ApiCallback?) {
            runOnUiThread {
                val handler = FinAppProcessClient.mainProcessCallHandler
                // A missing handler or name fails at once with code -1, so the caller is not left
                // waiting.
                if (handler == null || name == null) {
                    try {
                        callback?.onFail(-1, "no handler for $name")
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    return@runOnUiThread
                }
                // Null data is passed on as an empty string.
                handler.onMainProcessCall(name, data ?: "", object : FinCallback<String?> {
                    override fun onSuccess(result: String?) {
                        try {
                            callback?.onSuccess(result)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    override fun onError(code: Int, error: String?) {
                        try {
                            callback?.onFail(code, error)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    // Progress is not passed to the main process.
                    override fun onProgress(status: Int, info: String?) {}
                })
            }
        }

        override fun notifyState(finAppProcess: FinAppProcess?) {
            // A null process is dropped before anything is posted to the main thread.
            finAppProcess ?: return
            runOnUiThread {
                checkFinAppProcess(finAppProcess) {
                    // This runs only when checkFinAppProcess decides the process is this applet's.
                    FinAppProcessPool.finishActivityAndExit(this@FinAppBaseActivity)
                }
            }
        }

        override fun sendEvent(finAppProcess: FinAppProcess?, result: String?) {
            runOnUiThread { onNavigateBackApp(result) }
        }

        /**
         * Each reply to the main process catches its own exception, so a failed remote call does
         * not throw on the main thread.
         */
        private fun answer(callback: ApiCallback?): ValueCallback<String> = ValueCallback { value ->
            try {
                callback?.onSuccess(value)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    companion object {
        private const val TAG = "FinAppBaseActivity"
    }
}
