/*
 * Almost every method is a one-line hand-off, and a missing manager turns into a silent no-op or a
 * neutral result: "", an empty list, false or null. Calls into a running applet wrap the host's
 * FinCallback in a binder stub built by toApiCallback, or a bitmap stub, and give the process to
 * FinAppAIDLRouter. Cookies and the older custom event go out as package-bound broadcasts instead.
 * Null lifecycle and applet handlers are replaced with no-op objects, while the session and
 * process-call handlers are stored as given.
 */
package com.syvonix.lib.applet.handler.impl

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import com.google.gson.JsonObject
import com.syvonix.lib.applet.anim.Anim
import com.syvonix.lib.applet.anim.activityTransitionAnim
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.handler.NoopAppletHandler
import com.syvonix.lib.applet.handler.NoopLifecycleCallback
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.ipc.ApiCallback
import com.syvonix.lib.applet.ipc.BitmapCallback2
import com.syvonix.lib.applet.ipc.FinAppAIDLRouter
import com.syvonix.lib.applet.ipc.FinAppProcess
import com.syvonix.lib.applet.ipc.FinAppProcessPool
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.broadcastPermission
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.rest.model.AppRuntimeDomain
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.sdk.api.IAppletApiManager
import com.syvonix.lib.applet.sdk.api.IAppletHandler
import com.syvonix.lib.applet.sdk.api.IAppletLifecycleCallback
import com.syvonix.lib.applet.sdk.model.ParsedAppletInfo
import com.syvonix.lib.applet.sdk.model.SearchAppletRequest
import com.syvonix.lib.applet.sdk.model.SearchAppletResponse
import com.syvonix.lib.applet.sdk.model.StartAppletDecryptRequest

/**
 * The host's entry to applets: starts and queries go to FinAppClient.finAppManager (nothing
 * happens before init made it), calls into a running applet go through FinAppAIDLRouter to its
 * process, and the setters store the host's handlers on FinAppClient.
 */
class AppletApiManagerImpl : IAppletApiManager {

    /**
     * Read on each access rather than cached, so a manager created after this object is still
     * used; null until init sets it.
     */
    private val finAppManager
        get() = FinAppClient.finAppManager

    override fun getAppletInfo(appletId: String): FinAppInfo? {
        return finAppManager?.getAppInfo(appletId)
    }

    // The path getters give "" when neither a stored record nor a live process knows the applet.
    override fun getFinFileAbsolutePath(context: Context, appId: String, path: String): String {
        return finAppManager?.getFinFileAbsolutePath(context, appId, path) ?: ""
    }

    override fun getAppletSourcePath(context: Context, appId: String): String {
        return finAppManager?.getAppletSourcePath(context, appId) ?: ""
    }

    override fun getAppletTempPath(context: Context, appId: String): String {
        return finAppManager?.getAppletTempPath(context, appId) ?: ""
    }

    override fun getAppletUserDataPath(context: Context, appId: String): String {
        return finAppManager?.getAppletUserDataPath(context, appId) ?: ""
    }

    override fun getCurrentAppletId(): String {
        // Taken from the process pool, not the manager, so it works even when finAppManager is
        // null.
        return FinAppProcessPool.getCurrentAppId() ?: ""
    }

    override fun getUsedApplets(): List<FinApplet> {
        // An empty list without a manager, which also makes removeAllUsedApplets do nothing then.
        return finAppManager?.getUsedApplets() ?: emptyList()
    }

    override fun isUsedApplet(appId: String): Boolean {
        return finAppManager?.isUsedApplet(appId) ?: false
    }

    override fun getUsedApplet(appId: String): FinApplet? {
        return finAppManager?.getUsedApplet(appId)
    }

    override fun startApplet(context: Context, appletId: String) {
        finAppManager?.startApp(context, appletId)
    }

    /**
     * Same as the plain overload plus a sequence and start params, either of which may be null.
     */
    override fun startApplet(context: Context, appletId: String, sequence: Int?, startParams: FinAppInfo.StartParams?) {
        finAppManager?.startApp(context, appletId, sequence, startParams)
    }

    override fun startApplet(context: Context, apiServer: String, appletId: String, sequence: Int?, startParams: FinAppInfo.StartParams?) {
        finAppManager?.startApp(context, apiServer, appletId, sequence, startParams)
    }

    /**
     * The offline framework is installed first, then the offline applet package with the
     * framework's version; the applet is started either way, so a missing or broken bundle falls
     * back to the store.
     */
    override fun startApplet(context: Context, apiServer: String, appletId: String, startParams: FinAppInfo.StartParams?,
                             offlineLibraryPath: String, offlineAppletPath: String) {
        // Without a manager neither preload runs and the applet is not started.
        val manager = finAppManager ?: return
        // Passes a null sequence, so the start does not pin one.
        val start = {
            manager.startApp(context, apiServer, appletId, null, startParams)
        }
        // The applet package is preloaded only after the framework succeeds; a framework failure
        // skips straight to the start.
        manager.preloadFramework(context, apiServer, offlineLibraryPath, object : FinSimpleCallback<String>() {
            override fun onSuccess(frameworkVersion: String?) {
                // A null framework version is passed on as "".
                manager.preloadApplet(context, apiServer, appletId, frameworkVersion ?: "", offlineAppletPath, object : FinSimpleCallback<String>() {
                    override fun onSuccess(result: String?) {
                        start()
                    }

                    override fun onError(code: Int, error: String?) {
                        start()
                    }
                })
            }

            override fun onError(code: Int, error: String?) {
                start()
            }
        })
    }

    /**
     * This overload takes start params as a string map, with a null sequence.
     */
    override fun startApplet(context: Context, appletId: String, startParams: Map<String, String>) {
        finAppManager?.startApp(context, appletId, null, startParams)
    }

    override fun startAppletByQrcode(context: Context, qrCode: String, callback: FinCallback<String>) {
        finAppManager?.startAppletByQrcode(context, qrCode, callback)
    }

    override fun parseAppletInfoFromWXQrCode(qrCode: String, apiServer: String, callback: FinSimpleCallback<ParsedAppletInfo>) {
        finAppManager?.parseAppletInfoFromWXQrCode(qrCode, apiServer, callback)
    }

    override fun startApplet(context: Context, decryptRequest: StartAppletDecryptRequest) {
        finAppManager?.startApplet(context, decryptRequest)
    }

    override fun searchApplet(request: SearchAppletRequest, callback: FinCallback<SearchAppletResponse>) {
        finAppManager?.searchApplets(request, callback)
    }

    override fun startAppletInAssets(context: Context, appInfo: FinAppInfo) {
        finAppManager?.startAppletInAssets(context, appInfo)
    }

    override fun startLocalApplet(context: Context, appId: String, appTitle: String, appAvatar: String, apiServerInfo: AppRuntimeDomain,
                                  packages: List<Package>, startParams: FinAppInfo.StartParams, frameworkPath: String,
                                  frameworkUseCache: Boolean, appletPath: String, appletPassword: String, appletUseCache: Boolean) {
        // Only these four fields are filled; the rest of FinAppInfo keeps its defaults.
        val appInfo = FinAppInfo().apply {
            this.appId = appId
            this.appTitle = appTitle
            this.appAvatar = appAvatar
            this.startParams = startParams
        }
        finAppManager?.startLocalApplet(context, appInfo, apiServerInfo, packages, frameworkPath, frameworkUseCache,
                appletPath, appletPassword, appletUseCache)
    }

    /**
     * Runs on the applet's process once it is found, polling briefly for it; an applet that is not
     * running gets the callback's onError.
     */
    private fun runInApplet(appletId: String, callback: FinCallback<*>?, action: (FinAppProcess) -> Unit) {
        // The last lambda is the not-running branch; with a null callback that case is reported to
        // no one.
        FinAppAIDLRouter.checkProcessAndRunForSdkApi(appletId, action) {
            callback?.onError(-1, "applet $appletId is not running")
        }
    }

    /**
     * Adapts the binder answer to the host's FinCallback. When the caller is in another process
     * these methods run on a binder thread, so the host's callback does too.
     */
    private fun toApiCallback(callback: FinCallback<String?>?): ApiCallback.ApiCallbackStub {
        return object : ApiCallback.ApiCallbackStub() {
            override fun onSuccess(result: String?) {
                callback?.onSuccess(result)
            }

            override fun onFail(errorCode: Int, message: String?) {
                callback?.onError(errorCode, message)
            }

            override fun onCancel() {
                // A cancel reaches the host as error code -1 with the message "cancel", the same
                // code runInApplet uses for an applet that is not running.
                callback?.onError(-1, "cancel")
            }
        }
    }

    override fun callJS(appletId: String, funcName: String, funcParams: String, renderId: Int, callback: FinCallback<String?>) {
        runInApplet(appletId, callback) {
            // The answer comes back through the wrapped callback, not through runInApplet.
            FinAppAIDLRouter.subscribeWebCallback(it, funcName, funcParams, renderId, toApiCallback(callback))
        }
    }

    override fun callInAppletProcess(appletId: String, funcName: String, funcParams: String, callback: FinCallback<String?>) {
        runInApplet(appletId, callback) {
            FinAppAIDLRouter.callInAppletProcess(it, funcName, funcParams, toApiCallback(callback))
        }
    }

    override fun captureAppletPicture(appletId: String, callback: FinCallback<Bitmap?>) {
        runInApplet(appletId, callback) {
            FinAppAIDLRouter.capturePicture(it, object : BitmapCallback2.BitmapCallbackStub() {
                override fun onResult(bitmap: Bitmap?) {
                    // The bitmap may be null; capture itself never calls onError, only the
                    // not-running case does.
                    callback.onSuccess(bitmap)
                }
            })
        }
    }

    /**
     * Cookies reach only the given applet's process: the action carries the appId, and only
     * receivers holding the broadcast permission get it.
     */
    override fun setCookie(context: Context, appId: String, url: String, cookie: String) {
        val intent = Intent("ACTION_SERVICE_SUBSCRIBE_COOKIE_SET.$appId")
                .setPackage(context.packageName)
                .putExtra("url", url)
                .putExtra("cookie", cookie)
        // The permission check applies to receivers, so only holders of that permission in this
        // package get the cookie.
        context.sendBroadcast(intent, context.broadcastPermission())
    }

    override fun removeCookie(context: Context, appId: String, url: String) {
        val intent = Intent("ACTION_SERVICE_SUBSCRIBE_COOKIE_REMOVE.$appId")
                .setPackage(context.packageName)
                .putExtra("url", url)
        context.sendBroadcast(intent, context.broadcastPermission())
    }

    override fun removeUsedApplet(appId: String) {
        // The running process is released before the stored record is removed.
        finishRunningApplet(appId)
        finAppManager?.removeUsedApplet(appId)
    }

    override fun removeAllUsedApplets() {
        // Each entry goes through removeUsedApplet, so each running one is also released.
        getUsedApplets().forEach {
            removeUsedApplet(it.id)
        }
    }

    override fun setAppletLifecycleCallback(appletLifecycleCallback: IAppletLifecycleCallback?) {
        // A null argument installs a no-op, so this setter never leaves the field null.
        FinAppClient.appletLifecycleCallback = appletLifecycleCallback ?: NoopLifecycleCallback()
    }

    override fun setActivityTransitionAnim(anim: Anim) {
        // Writes a shared top-level value used by later activity transitions.
        activityTransitionAnim = anim
    }

    override fun closeApplet(appId: String?) {
        // A null appId returns at once, and an id with no process does nothing.
        FinAppProcessPool.getFinAppProcess(appId ?: return)?.let {
            FinAppAIDLRouter.closeApplet(it)
        }
    }

    override fun closeApplets() {
        // Goes through every pooled process, each with its own closeApplet call.
        FinAppProcessPool.getFinAppProcesses().forEach {
            FinAppAIDLRouter.closeApplet(it)
        }
    }

    override fun finishAllRunningApplets() {
        FinAppAIDLRouter.releaseAllProcesses()
    }

    override fun finishRunningApplet(appId: String?) {
        // A null appId does nothing.
        FinAppAIDLRouter.releaseProcess(appId ?: return)
    }

    override fun clearApplets() {
        finAppManager?.clearApplets()
    }

    /**
     * Asks the current applet for its web view info (JSON) and hands on one field of it; null when
     * the field is missing.
     */
    private fun getCurrentWebViewInfo(field: String, callback: FinCallback<String?>) {
        // With no current applet the id passed is "".
        runInApplet(FinAppProcessPool.getCurrentAppId() ?: "", callback) {
            FinAppAIDLRouter.getCurrentWebViewUrl(it, object : ApiCallback.ApiCallbackStub() {
                override fun onSuccess(result: String?) {
                    // Gson gives null for a null result, and the field becomes null when missing,
                    // JSON null, an object or an array. Example: {"userAgent": 5} gives "5".
                    val jsonObject = gSon.fromJson(result, JsonObject::class.java)
                    callback.onSuccess(jsonObject?.get(field)?.takeIf { value -> value.isJsonPrimitive }?.asString)
                }

                override fun onFail(errorCode: Int, message: String?) {
                    callback.onError(errorCode, message)
                }

                override fun onCancel() {
                    callback.onError(-1, "cancel")
                }
            })
        }
    }

    override fun getCurrentWebViewURL(callback: FinCallback<String?>) {
        getCurrentWebViewInfo("url", callback)
    }

    override fun getCurrentWebViewUserAgent(callback: FinCallback<String?>) {
        getCurrentWebViewInfo("userAgent", callback)
    }

    /**
     * Sent as a broadcast to every applet process, which hands it to its applet as onCustomEvent.
     */
    @Deprecated("user FinAppProcessClient.sendCustomEvent")
    override fun sendCustomEvent(context: Context, params: String) {
        // No appId in the action, so every applet process holding the permission receives it.
        val intent = Intent("ACTION_SERVICE_SUBSCRIBE_CALLBACK_HANDLER")
                .setPackage(context.packageName)
                .putExtra("event", "onCustomEvent")
                .putExtra("params", params)
        context.sendBroadcast(intent, context.broadcastPermission())
    }

    override fun sendCustomEvent(appletId: String, params: String) {
        // No host callback, so both the not-running case and the answer are dropped.
        runInApplet(appletId, null) {
            FinAppAIDLRouter.subscribeServiceCallback(it, "onCustomEvent", params, 0, toApiCallback(null))
        }
    }

    override fun setAppletSessionCallback(callback: IAppletApiManager.AppletSessionCallback?) {
        // Stored as given; null clears it, unlike the applet handler and lifecycle setters.
        FinAppClient.appletSessionCallback = callback
    }

    override fun setAppletHandler(handler: IAppletHandler?) {
        FinAppClient.appletHandler = handler ?: NoopAppletHandler()
    }

    override fun getFinAppProcessId(appId: String): Int? {
        // Null when the applet has no process in the pool.
        return FinAppProcessPool.getFinAppProcess(appId)?.processId
    }

    override fun setAppletProcessCallHandler(handler: IAppletApiManager.AppletProcessCallHandler?) {
        // Stored as given; null clears it.
        FinAppClient.appletProcessCallHandler = handler
    }
}
