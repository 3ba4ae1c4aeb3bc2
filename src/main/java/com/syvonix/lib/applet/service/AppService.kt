package com.syvonix.lib.applet.service

import android.annotation.SuppressLint
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import android.webkit.WebViewClient
import com.syvonix.lib.applet.api.ApisManager
import com.syvonix.lib.applet.api.BaseCallback
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.IBridge
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.launch.ContainerController
import com.syvonix.lib.applet.main.loading.ServiceReadyState
import com.syvonix.lib.applet.main.loading.ServiceStartState
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.page.view.webview.JsInterface
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.utils.CacheDirUtils
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * The service layer of an applet: a hidden WebView that loads the framework's service.html from
 * the applet's source directory and runs the applet's logic. It is the bridge of that page:
 *
 * - the page calls native code through the JavaScript object [JS_INTERFACE_NAME] (a
 *   [JsInterface]): invokeHandler(event, params, callbackId) and publishHandler(event, params,
 *   viewIds);
 * - "serviceStart" and "serviceReady" (params may carry "configPath", the app config to read) tell
 *   the container how far the service is; the route events (navigateTo, redirectTo, reLaunch,
 *   switchTab, navigateBack) go to the page container; "getUpdateManager" (the service listens for
 *   onCheckForUpdate, onUpdateReady, onUpdateFailed from now on) and "applyUpdate" (restart with
 *   the new version) go to the loader; any other event is an API call;
 * - answers and events go back as FinChatJSBridge.invokeCallbackHandler(callbackId, result) and
 *   FinChatJSBridge.subscribeHandler(event, params, webViewId).
 */
@SuppressLint("SetJavaScriptEnabled", "ViewConstructor")
class AppService(
    private val activity: FinAppHomeActivity,
    private val controller: ContainerController,
    private val apisManager: ApisManager
) : WebView(activity), IBridge {

    private var serviceReady = false
    private var startParams: FinAppInfo.StartParams? = null

    init {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.allowFileAccess = true
        webViewClient = WebViewClient()
        addJavascriptInterface(JsInterface(this), JS_INTERFACE_NAME)
    }

    fun isServiceReady(): Boolean = serviceReady

    /**
     * Copies the files of the applet's framework (service.html, view.html, ...) next to the
     * applet's own files, where the service and the pages load them; files already there are kept.
     */
    fun installFramework() {
        val info = activity.finAppletContainer.finAppInfo
        val version = info.frameworkVersion ?: return
        val frameworkDir = File(CacheDirUtils.frameworkArchivesPath(activity, info.finStoreConfig.storeName), version)
        val sourceDir = File(activity.finAppletContainer.appConfig.getMiniAppSourcePath(activity))
        frameworkDir.walkTopDown().filter { it.isFile }.forEach { file ->
            val target = File(sourceDir, file.relativeTo(frameworkDir).path)
            if (!target.exists()) {
                file.copyTo(target)
            }
        }
    }

    /** Loads service.html of the applet's framework. */
    fun load() {
        val serviceFile = File(activity.finAppletContainer.appConfig.getMiniAppSourcePath(activity), SERVICE_HTML)
        FinAppTrace.d(TAG, "load $serviceFile")
        loadUrl("file://" + serviceFile.absolutePath)
    }

    /** Keeps the start parameters the service is launched with. */
    fun startService(startParams: FinAppInfo.StartParams?) {
        this.startParams = startParams
    }

    fun getStartParams(): FinAppInfo.StartParams? = startParams

    /**
     * Tells the service which page to open: now when it is ready, else once it is (reLaunch sends
     * what was held back).
     */
    fun launch(params: String?, reLaunch: Boolean) {
        controller.launchService(params, reLaunch)
    }

    fun notifyServiceSubscribeHandler(event: String?, params: String?, viewId: Int) {
        controller.notifyServiceSubscribeHandler(event, params, viewId)
    }

    fun sendEvent(event: String, params: String) {
        subscribeHandler(event, params, 0)
    }

    fun subscribeHandler(event: String?, params: String?, webViewId: Int) {
        subscribeHandler(event, params, webViewId, null)
    }

    fun subscribeHandler(event: String?, params: String?, webViewId: Int, resultCallback: ValueCallback<String>?) {
        evaluate(String.format("javascript:FinChatJSBridge.subscribeHandler('%s',%s,%s)", event, params ?: "{}", webViewId), resultCallback)
    }

    fun setWebViewBackgroundColor(color: Int) {
        setBackgroundColor(color)
    }

    /** Adds the service script of each loaded subpackage to the service page. */
    fun loadPackageJs(packages: List<Package>) {
        val sourcePath = activity.finAppletContainer.appConfig.getMiniAppSourcePath(activity)
        packages.filter { it.name != MAIN_PACKAGE }.forEach { pack ->
            val dir = pack.root ?: pack.name ?: return@forEach
            val script = File(File(sourcePath, dir), SERVICE_JS)
            if (script.exists()) {
                val src = JSONObject.quote("file://" + script.absolutePath)
                evaluate("javascript:(function(){var s=document.createElement('script');s.src=$src;document.head.appendChild(s);})()", null)
            }
        }
    }

    private fun evaluate(script: String, callback: ValueCallback<String>?) {
        val action = Runnable { evaluateJavascript(script, callback) }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run()
        } else {
            activity.runOnUiThread(action)
        }
    }

    // IBridge

    override fun invoke(event: String?, params: String?): String? {
        if (event == null || event in SERVICE_EVENTS || event in ROUTE_EVENTS || event in UPDATE_EVENTS) {
            return null
        }
        return apisManager.invokeSync(event, params)
    }

    override fun invoke(event: String?, params: String?, callbackId: String?) {
        FinAppTrace.d(TAG, "invoke $event $params $callbackId")
        val name = event ?: return
        when (name) {
            EVENT_SERVICE_START, EVENT_SERVICE_READY -> onServiceEvent(name, params)
            in ROUTE_EVENTS -> controller.onPageEvent(name, params, BridgeCallback(Event(name, params, callbackId), this))
            EVENT_GET_UPDATE_MANAGER, EVENT_APPLY_UPDATE -> {
                BridgeCallback(Event(name, params, callbackId), this).onSuccess(null)
                if (name == EVENT_GET_UPDATE_MANAGER) controller.onLaunchCalled() else controller.onApplyUpdate()
            }
            else -> apisManager.dispatch(Event(name, params, callbackId), this)
        }
    }

    override fun callback(callbackId: String?, result: String?) {
        evaluate(String.format("javascript:FinChatJSBridge.invokeCallbackHandler(%s,%s)", callbackId, result ?: "{}"), null)
    }

    override fun publish(event: String?, params: String?, viewIds: String?) {
        FinAppTrace.d(TAG, "publish $event $params $viewIds")
        if (event == EVENT_SERVICE_START || event == EVENT_SERVICE_READY) {
            onServiceEvent(event, params)
            return
        }
        controller.notifyPageSubscribeHandler(event, params, parseViewIds(viewIds))
    }

    override fun webInvoke(event: String?, params: String?, callbackId: String?) {
        invoke(event, params, callbackId)
    }

    override fun webCallback(callbackId: String?, result: String?) {
        callback(callbackId, result)
    }

    override fun webPublish(event: String?, params: String?, viewIds: String?) {
        controller.notifyWebSubscribeHandler(event, params, parseViewIds(viewIds))
    }

    private fun onServiceEvent(event: String, params: String?) {
        val configPath = try {
            params?.let { JSONObject(it).optString("configPath").takeIf { path -> path.isNotBlank() } }
        } catch (e: Exception) {
            null
        }
        val stateManager = controller.finAppletStateManager
        if (event == EVENT_SERVICE_START) {
            val state = ServiceStartState(activity, controller, configPath)
            stateManager.switchTo(state)
            state.onStart()
        } else {
            serviceReady = true
            val state = ServiceReadyState(activity, controller, configPath)
            stateManager.switchTo(state)
            state.onStart()
        }
    }

    private class BridgeCallback(event: Event, bridge: IBridge) : BaseCallback(event, bridge) {
        override fun dispatch(bridge: IBridge, callback: String?, res: String?) {
            bridge.callback(callback, res)
        }
    }

    companion object {
        private const val TAG = "AppService"

        const val JS_INTERFACE_NAME = "FinChatJSCore"
        const val SERVICE_HTML = "service.html"
        private const val SERVICE_JS = "app-service.js"
        private const val MAIN_PACKAGE = "__APP__"

        const val EVENT_SERVICE_START = "serviceStart"
        const val EVENT_SERVICE_READY = "serviceReady"
        private val SERVICE_EVENTS = setOf(EVENT_SERVICE_START, EVENT_SERVICE_READY)
        private val ROUTE_EVENTS = setOf("navigateTo", "redirectTo", "reLaunch", "switchTab", "navigateBack")
        private const val EVENT_GET_UPDATE_MANAGER = "getUpdateManager"
        private const val EVENT_APPLY_UPDATE = "applyUpdate"
        private val UPDATE_EVENTS = setOf(EVENT_GET_UPDATE_MANAGER, EVENT_APPLY_UPDATE)

        /** "[1,2]" or "1,2" -> [1, 2]; null for none. */
        private fun parseViewIds(viewIds: String?): IntArray? {
            if (viewIds.isNullOrBlank()) {
                return null
            }
            return try {
                val array = JSONArray(viewIds)
                IntArray(array.length()) { array.optInt(it) }
            } catch (e: Exception) {
                viewIds.split(",").mapNotNull { it.trim().toIntOrNull() }.toIntArray()
            }
        }
    }
}
