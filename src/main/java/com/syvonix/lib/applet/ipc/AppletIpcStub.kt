/*
 * Serves the host side of an AIDL interface that applet processes call into, forwarding each call
 * to host singletons: FinAppClient's lifecycle callback, handler and manager, the process pool,
 * the applet store or the event recorder. Registering a process or resuming an applet starts the
 * optional foreground service. Pausing removes the applet from the running set, along with any ids
 * that no longer have a pooled process. Once that set is empty, a stop is posted to the main
 * thread five seconds later, and any resume before then cancels it. Host callbacks are adapted to
 * the remote ApiCallback by toAppletCallback, and exceptions thrown while reporting back are
 * printed rather than passed on.
 */
package com.syvonix.lib.applet.ipc

import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import com.syvonix.lib.applet.anim.activityTransitionAnim
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.store.StoreManager
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.service.ForegroundService
import com.syvonix.lib.applet.sdk.api.IAppletHandler
import com.syvonix.lib.applet.sdk.model.StartAppletDecryptRequest
import com.syvonix.lib.applet.util.extension.WebViewSetup
import com.google.gson.Gson
import org.json.JSONObject

/**
 * Keeps the binding service as the Context for launches and as the owner of registered session
 * callbacks.
 */
class AppletIpcStub(val service: FinAppAIDLService) : IFinAppAidlServer.Stub() {

    /**
     * Built on first use and shared by restartApplet, the navigate methods and
     * getRegisteredMoreMenuItems.
     */
    private val gson: Gson by lazy(GsonFactory)

    /**
     * Bound to the main looper, so the delayed stop runs on the main thread whichever binder
     * thread posted it.
     */
    private val handler: Handler by lazy(HandlerFactory)

    private val stopForegroundServiceRunnable: Runnable by lazy {
        Runnable {
            // Rechecks the set and the config when it runs, not when it was posted, so an applet
            // resumed during the delay keeps the service alive.
            if (runningApplets.isEmpty()) {
                if (FinAppClient.finAppConfig?.foregroundServiceConfig?.runWithForegroundService == true) {
                    ForegroundService.stop(service.applicationContext)
                }
            }
        }
    }

    /**
     * App ids currently resumed; added in notifyAppletResume and removed on notifyAppletPause, and
     * the foreground service may stop only once this set is empty.
     */
    private val runningApplets = mutableSetOf<String>()

    private val storeManager: StoreManager by lazy {
        StoreManager(service.application)
    }

    private fun ensureForegroundService() {
        if (FinAppClient.finAppConfig?.foregroundServiceConfig?.runWithForegroundService == true) {
            // Cancels any pending delayed stop before starting, so a pause at t=0 followed by a
            // resume at t=2s never reaches the stop posted for t=5s.
            handler.removeCallbacks(stopForegroundServiceRunnable)
            ForegroundService.start(service.applicationContext)
        }
    }

    // Stops the foreground service a few seconds after the last applet has gone to the background
    private fun scheduleForegroundServiceStop() {
        if (runningApplets.isEmpty()) {
            if (FinAppClient.finAppConfig?.foregroundServiceConfig?.runWithForegroundService == true) {
                // Each pause that empties the set posts the runnable again, and the
                // removeCallbacks in ensureForegroundService clears every pending copy.
                handler.postDelayed(stopForegroundServiceRunnable, 5_000L)
            }
        }
    }

    override fun notifyAppletPause(appId: String) {
        runningApplets.remove(appId)
        // Also drops ids whose process is gone from FinAppProcessPool. For example, if A and B are
        // resumed and B's process is removed without a pause, pausing A still empties the set.
        runningApplets.removeAll(RunningAppletFilter)
        FinAppClient.appletLifecycleCallback.onPause(appId)
        // Runs after the lifecycle callback and only considers the already pruned set.
        scheduleForegroundServiceStop()
    }

    /**
     * Adds to the pool and starts the service, but does not add to runningApplets, which only
     * notifyAppletResume fills.
     */
    override fun registerAppletProcess(finAppProcess: FinAppProcess) {
        FinAppProcessPool.addFinAppProcess(finAppProcess)
        FinAppClient.appletLifecycleCallback.onCreate(finAppProcess.appId)
        ensureForegroundService()
    }

    /**
     * Does not schedule a foreground service stop; that only follows notifyAppletPause.
     */
    override fun unregisterAppletProcess(finAppProcess: FinAppProcess) {
        FinAppProcessPool.removeFinAppProcess(finAppProcess)
        FinAppClient.appletLifecycleCallback.onDestroy(finAppProcess.appId)
    }

    override fun startEncryptedApplet(appId: String, info: String) {
        // The whole info string becomes the decrypt request. True is passed where restartApplet
        // passes isFromManager, and fromAppId is null.
        val finAppInfo = StartAppletDecryptRequest(info)
        FinAppClient.finAppManager?.startApplet(service, finAppInfo, true, null, appId)
    }

    override fun restartApplet(json: String?) {
        // A null or blank payload is ignored without any callback.
        if (json.isNullOrBlank()) return
        try {
            val finAppInfo = gson.fromJson(json, FinAppInfo::class.java)
            // A missing appId becomes the empty string for both the finish and the relaunch.
            val appId = finAppInfo.appId ?: ""
            val fromAppId = finAppInfo.fromAppId
            val cryptInfo = finAppInfo.cryptInfo
            // The running instance is finished before the new launch is issued, whichever branch
            // follows.
            FinAppClient.appletApiManager.finishRunningApplet(appId)
            // Without cryptInfo, the applet is started from its id, type, sequence and server.
            // With it, the decrypt path starts it, keeping the original isFromManager flag.
            if (cryptInfo.isNullOrBlank()) {
                val appType = finAppInfo.appType ?: ""
                // A missing store config yields an empty apiServer rather than skipping the
                // launch.
                val apiServer = finAppInfo.finStoreConfig?.apiServer ?: ""
                val sequence = finAppInfo.sequence
                val startParams = finAppInfo.startParams
                FinAppClient.finAppManager?.startApp(
                    service,
                    apiServer,
                    appId,
                    sequence,
                    appType,
                    startParams,
                    fromAppId,
                    cryptInfo
                )
            } else {
                val startAppletDecryptRequest = StartAppletDecryptRequest(cryptInfo)
                FinAppClient.finAppManager?.startApplet(
                    service,
                    startAppletDecryptRequest,
                    finAppInfo.isFromManager,
                    fromAppId,
                    appId
                )
            }
        } catch (e: Exception) {
            // Any failure, including malformed JSON, is printed and swallowed, so the caller gets
            // no signal.
            e.printStackTrace()
        }
    }

    override fun notifyAppletStop(appId: String) {
        FinAppClient.appletLifecycleCallback.onStop(appId)
    }

    override fun notifyAppletInitComplete(appId: String) {
        FinAppClient.appletLifecycleCallback.onInitComplete(appId)
    }

    override fun notifyAppletStart(appId: String) {
        FinAppClient.appletLifecycleCallback.onStart(appId)
    }

    override fun notifyAppletFailure(appId: String, errMsg: String) {
        FinAppClient.appletLifecycleCallback.onFailure(appId, errMsg)
    }

    override fun recordAppletUsage(appId: String?) {
        if (appId.isNullOrBlank()) {
            return
        }
        // Loads the stored applet, sets timeLastUsed to now and increments numberUsed (3 becomes
        // 4), saves it, then records it in the used-applet store. An unknown id changes nothing.
        val appletStore = storeManager.appletStore
        val app = appletStore.load(appId)
        if (app != null) {
            app.timeLastUsed = System.currentTimeMillis()
            app.numberUsed += 1
            appletStore.save(app)
            storeManager.usedAppletStore.recordUsage(app)
        }
    }

    override fun feedback(bundle: Bundle?): Boolean {
        // A null bundle is replaced by an empty one, so the handler always receives a Bundle.
        return FinAppClient.appletHandler.feedback(bundle ?: Bundle())
    }

    override fun getUserInfo(): Map<String, String>? {
        return FinAppClient.appletHandler.getUserInfo()
    }

    override fun getRegisteredViews(): Map<String, String> {
        // Each registered value is replaced by its name property, giving a String-to-String copy
        // that can cross the process boundary.
        return FinAppClient.nativeViewManager.getRegisterViews().mapValues { it.value.name }.toMutableMap()
    }

    override fun getTransitionAnims(): Map<String, Int> {
        return activityTransitionAnim.let {
            // The back-navigation pair comes from reverse() of the same animation, while the front
            // pair uses it directly. The four keys are fixed names the caller reads.
            val reverseAnim = activityTransitionAnim.reverse()
            mapOf(
                "toFrontEnterAnim" to it.enterAnim,
                "toFrontExitAnim" to it.exitAnim,
                "toBackEnterAnim" to reverseAnim.enterAnim,
                "toBackExitAnim" to reverseAnim.exitAnim
            )
        }
    }

    override fun getInnerRegisteredViews(): Map<String, String> {
        return FinAppClient.nativeViewManager.getInnerRegisterViews().toMutableMap()
    }

    override fun getSessionId(): String? {
        return FinAppClient.sessionId
    }

    override fun launchApp(appParameter: String?): Boolean {
        return FinAppClient.appletHandler.launchApp(appParameter)
    }

    override fun notifyAppletResume(appId: String) {
        // A set, so resuming an already running id again leaves it unchanged.
        runningApplets.add(appId)
        // The pool's current app id follows the most recently resumed applet.
        FinAppProcessPool.setCurrentAppId(appId)
        FinAppClient.appletLifecycleCallback.onResume(appId)
        ensureForegroundService()
    }

    override fun finishRunningApplet(appId: String?) {
        // A null id is ignored.
        if (appId != null) {
            FinAppClient.appletApiManager.finishRunningApplet(appId)
        }
    }

    override fun shareAppMessage(appInfo: String, bitmap: Bitmap?, callback: ApiCallback) {
        val c = toAppletCallback(callback)
        FinAppClient.appletHandler.shareAppMessage(appInfo, bitmap, c)
    }

    override fun navigateToApplet(appId: String, params: String?, fromAppId: String) {
        // Gson returns null for a null params string, so startApp then receives null start
        // parameters.
        FinAppClient.finAppManager?.startApp(
            service, appId,
            null, gson.fromJson(params, FinAppInfo.StartParams::class.java), fromAppId
        )
    }

    override fun navigateToAppletOnServer(apiServer: String, appId: String, params: String?, fromAppId: String) {
        FinAppClient.finAppManager?.startApp(
            service,
            apiServer,
            appId,
            null,
            gson.fromJson(params, FinAppInfo.StartParams::class.java),
            fromAppId
        )
    }

    override fun navigateBackToApplet(appId: String, params: String?, toAppId: String) {
        // Only toAppId and params reach the router, and appId is not used.
        FinAppAIDLRouter.navigateBackApp(toAppId, params)
    }

    /**
     * Forwards to the phone number request on the host handler.
     */
    override fun getPhoneNumber(callback: ApiCallback?) {
        val c = toAppletCallback(callback)
        FinAppClient.appletHandler.getPhoneNumber(c)
    }

    /**
     * Forwards to the avatar chooser on the host handler.
     */
    override fun chooseAvatar(callback: ApiCallback?) {
        val c = toAppletCallback(callback)
        FinAppClient.appletHandler.chooseAvatar(c)
    }

    override fun registerSession(callback: FinAppCallback) {
        // Session callbacks are held by the service itself, not by this stub.
        this.service.registerCallback(callback)
    }

    override fun unregisterSession(callback: FinAppCallback) {
        this.service.unregisterCallback(callback)
    }

    override fun getRegisteredMoreMenuItems(appletId: String, callback: ApiCallback) {
        try {
            // The menu items are serialized to JSON. If the handler, the serialization or the
            // remote call throws, the error is printed and the callback is never called.
            callback.onSuccess(gson.toJson(FinAppClient.appletHandler.getRegisteredMoreMenuItems(appletId)))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onRegisteredMoreMenuItemClicked(
        appletId: String,
        path: String,
        menuItemId: String,
        title: String?,
        icon: Bitmap?,
        callback: ApiCallback
    ) {
        // The handler call is made inside WebViewSetup.runWithContext with the service, as are
        // onAppletProcessCall and onNavigationBarCloseButtonClicked.
        WebViewSetup.runWithContext(service) {
            FinAppClient.appletHandler.onRegisteredMoreMenuItemClicked(
                appletId, path, menuItemId, title, icon,
                toAppletCallback(callback)
            )
        }
    }

    override fun onAppletProcessCall(name: String, data: String?, callback: ApiCallback) {
        WebViewSetup.runWithContext(service) {
            // With no process-call handler installed, nothing runs and the remote callback is
            // never answered. A null data becomes an empty string.
            FinAppClient.appletProcessCallHandler?.onAppletProcessCall(name, data ?: "", object : FinCallback<String?> {
                override fun onSuccess(data: String?) {
                    try {
                        callback.onSuccess(data)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                override fun onError(code: Int, msg: String) {
                    try {
                        callback.onFail(code, msg)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                // Progress reports are dropped, because ApiCallback only receives success or
                // failure here.
                override fun onProgress(progress: Int, extraData: String) {

                }
            })
        }

    }

    override fun contact(json: String?): Boolean {
        return FinAppClient.appletHandler.contact(JSONObject(json ?: ""))
    }

    /**
     * Each log method passes non-null arguments through unchanged and replaces null strings with
     * empty ones before calling the matching eventRecorder method.
     */
    override fun logExposureEvent(
        appletId: String,
        appletVersion: String?,
        appletSequence: Int,
        isGrayVersion: Boolean,
        frameworkVersion: String?,
        organId: String?,
        apiUrl: String?,
        pageId: String,
        pagePath: String,
        timestamp: Long
    ) {
        eventRecorder.logExposure(
            appletId,
            appletVersion ?: "",
            appletSequence,
            isGrayVersion,
            frameworkVersion ?: "",
            organId ?: "",
            apiUrl ?: "",
            pageId,
            pagePath,
            timestamp
        )
    }

    override fun logClickEvent(
        appletId: String,
        appletVersion: String?,
        appletSequence: Int,
        isGrayVersion: Boolean,
        frameworkVersion: String?,
        organId: String?,
        apiUrl: String?,
        payload: String?,
        timestamp: Long
    ) {
        eventRecorder.logClick(
            appletId,
            appletVersion ?: "",
            appletSequence,
            isGrayVersion,
            frameworkVersion ?: "",
            organId ?: "",
            apiUrl ?: "",
            payload ?: "",
            timestamp
        )
    }

    override fun logTimedEvent(
        appletId: String,
        appletVersion: String?,
        appletSequence: Int,
        isGrayVersion: Boolean,
        frameworkVersion: String?,
        organId: String?,
        apiUrl: String?,
        pageId: String,
        pagePath: String,
        timestamp: Long
    ) {
        eventRecorder.logTimed(
            appletId,
            appletVersion ?: "",
            appletSequence,
            isGrayVersion,
            frameworkVersion ?: "",
            organId ?: "",
            apiUrl ?: "",
            pageId,
            pagePath,
            timestamp
        )
    }

    override fun logTimedEventExtra(
        appletId: String,
        appletVersion: String?,
        appletSequence: Int,
        isGrayVersion: Boolean,
        frameworkVersion: String?,
        organId: String?,
        apiUrl: String?,
        eventType: String,
        eventName: String,
        timestamp: Long,
        payload: String?
    ) {
        eventRecorder.logTimedExtra(
            appletId,
            appletVersion ?: "",
            appletSequence,
            isGrayVersion,
            frameworkVersion ?: "",
            organId ?: "",
            apiUrl ?: "",
            eventType,
            eventName,
            timestamp,
            payload ?: ""
        )
    }

    override fun logSimpleEvent(
        appletId: String,
        appletVersion: String?,
        appletSequence: Int,
        isGrayVersion: Boolean,
        frameworkVersion: String?,
        organId: String?,
        apiUrl: String?,
        payload: String?,
        timestamp: Long
    ) {
        eventRecorder.logSimple(
            appletId,
            appletVersion ?: "",
            appletSequence,
            isGrayVersion,
            frameworkVersion ?: "",
            organId ?: "",
            apiUrl ?: "",
            payload ?: "",
            timestamp
        )
    }

    override fun logCustomEvent(
        appletId: String,
        appletVersion: String?,
        appletSequence: Int,
        isGrayVersion: Boolean,
        frameworkVersion: String?,
        organId: String?,
        apiUrl: String?,
        detail: String?,
        payload: String?,
        timestamp: Long
    ) {
        eventRecorder.logCustom(
            appletId,
            appletVersion ?: "",
            appletSequence,
            isGrayVersion,
            frameworkVersion ?: "",
            organId ?: "",
            apiUrl ?: "",
            detail ?: "",
            payload ?: "",
            timestamp
        )
    }

    /**
     * Duration and the two timestamps are passed as given, with no checks or conversion.
     */
    override fun logDetailedEvent(
        appletId: String,
        appletVersion: String?,
        appletSequence: Int,
        isGrayVersion: Boolean,
        frameworkVersion: String?,
        organId: String?,
        apiUrl: String?,
        duration: Long,
        detail: String?,
        timestamp: Long,
        payload: String?,
        extra: String?
    ) {
        eventRecorder.logDetailed(
            appletId,
            appletVersion ?: "",
            appletSequence,
            isGrayVersion,
            frameworkVersion ?: "",
            organId ?: "",
            apiUrl ?: "",
            duration,
            detail ?: "",
            timestamp,
            payload ?: "",
            extra ?: ""
        )
    }

    /**
     * startTime, endTime and timestamp go to the recorder unchanged, without checking their order.
     */
    override fun logEvent(
        appletId: String,
        appletVersion: String?,
        appletSequence: Int,
        isGrayVersion: Boolean,
        frameworkVersion: String?,
        organId: String?,
        apiUrl: String?,
        startTime: Long,
        endTime: Long,
        timestamp: Long,
        payload: String?
    ) {
        eventRecorder.logEvent(
            appletId,
            appletVersion ?: "",
            appletSequence,
            isGrayVersion,
            frameworkVersion ?: "",
            organId ?: "",
            apiUrl ?: "",
            startTime,
            endTime,
            timestamp,
            payload ?: ""
        )
    }

    /**
     * Adds the process to the pool without lifecycle callbacks or foreground service changes,
     * unlike registerAppletProcess.
     */
    override fun addAppletProcess(finAppProcess: FinAppProcess) {
        FinAppProcessPool.addFinAppProcess(finAppProcess)
    }

    override fun notifyAppletProcessRemoved(finAppProcess: FinAppProcess) {
        // Uses the pool's removal notification rather than removeFinAppProcess, and fires no
        // onDestroy callback.
        FinAppProcessPool.onFinAppProcessRemoved(finAppProcess)
    }

    override fun renameAppletProcess(codeId: String, appletId: String) {
        // Delegates to the pool, which re-keys the entry from codeId to appletId.
        FinAppProcessPool.renameFinAppProcess(codeId, appletId)
    }

    override fun notifyAppletSessionInvalid(appId: String) {
        // With no session callback installed, the notification is dropped.
        FinAppClient.appletSessionCallback?.onAppletSessionInvalid(appId)
    }

    override fun onNavigationBarCloseButtonClicked(appletId: String) {
        WebViewSetup.runWithContext(service) {
            FinAppClient.appletHandler.onNavigationBarCloseButtonClicked(appletId)
        }
    }

    /**
     * Adapts a host IAppletCallback to the possibly null remote ApiCallback. A null callback turns
     * every outcome into a no-op.
     */
    private fun toAppletCallback(callback: ApiCallback?): IAppletHandler.IAppletCallback {
        return object : IAppletHandler.IAppletCallback {
            override fun onCancel() {
                callback?.onCancel()
            }

            override fun onFailure() {
                try {
                    // Failure always reaches the remote side as code -1 with no message.
                    callback?.onFail(-1, null)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onSuccess(`object`: JSONObject?) {
                try {
                    // A null result object is sent as a null string, and any other as its JSON
                    // text.
                    callback?.onSuccess(`object`?.toString())
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

        }
    }
}
