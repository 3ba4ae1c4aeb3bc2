/*
 * Singleton entry point for the applet SDK. init runs only in the main process: it stores the
 * application and config, registers a configuration listener that may renew sessionId, then checks
 * every sdkKey against the host package name. Only when that check passes does it start
 * FinAppInitializer and NetworkMonitor. Observers added through addInitStatusObserver hear a
 * single success or error, after which the list is cleared. A passing license check is cached in
 * isLicensed, and each init clears that cache.
 */
package com.syvonix.lib.applet.client

import android.app.Application
import android.content.ComponentCallbacks
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.util.Log
import com.syvonix.finochat.sdkcore.client.FinoChatSDKCoreClient
import com.syvonix.lib.applet.handler.impl.AppletApiManagerImpl
import com.syvonix.lib.applet.handler.ApiRegistry
import com.syvonix.lib.applet.handler.NativeViewManager
import com.syvonix.lib.applet.handler.NoopAppletHandler
import com.syvonix.lib.applet.handler.NoopLifecycleCallback
import com.syvonix.lib.applet.handler.WebApiManager
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.ipc.FinAppProcess
import com.syvonix.lib.applet.network.monitor.NetworkMonitor
import com.syvonix.lib.applet.sdk.api.IAppletApiManager
import com.syvonix.lib.applet.sdk.api.IAppletHandler
import com.syvonix.lib.applet.sdk.api.IAppletLifecycleCallback
import com.syvonix.lib.applet.sdk.api.IExtensionApiManager
import com.syvonix.lib.applet.sdk.api.IExtensionWebApiManager
import com.syvonix.lib.applet.sdk.api.INativeViewManager
import com.syvonix.lib.applet.utils.isMainProcess
import com.syvonix.uniplugins_mopsdk.R
import java.util.UUID

/**
 * Main class for the applet sdk.
 *
 * 通过该类完成 Applet 的配置、相关 Api 的访问
 *
 */
object FinAppClient {

    /**
     * Error codes passed to observers' onError: -1 when the sdkKey check fails and -2 when the
     * device API level is below 19.
     */
    private const val ERROR_CODE_INVALID_SDK_KEY = -1
    private const val ERROR_CODE_INVALID_SDK_VERSION = -2
    private const val LOG_TAG = "FinAppClient"

    /**
     * 配置项，详见[FinAppConfig]
     */
    var finAppConfig: FinAppConfig? = null
        private set

    /**
     * 开发者可添加该获取自定义 Api 的管理类，详见[IAppletApiManager]
     */
    val appletApiManager: IAppletApiManager by lazy { AppletApiManagerImpl() }

    /**
     * 开发者可添加该获取自定义 Web Api 的管理类，详见[IExtensionWebApiManager]
     */
    val extensionWebApiManager: IExtensionWebApiManager by lazy { WebApiManager() }

    /**
     * 开发者可添加该获取自定义 Ipc Api 的管理类，详见[IExtensionApiManager]
     */
    val extensionApiManager: IExtensionApiManager by lazy { ApiRegistry() }

    /**
     * 小程序相关操作的处理类，详见[IAppletHandler]
     */
    var appletHandler: IAppletHandler = NoopAppletHandler()

    /**
     * 自定义组件相关操作的管理类，详见[INativeViewManager]
     */
    val nativeViewManager: INativeViewManager by lazy { NativeViewManager() }

    /**
     * 小程序生命周期的回调，详见[IAppletLifecycleCallback]
     */
    internal var appletLifecycleCallback: IAppletLifecycleCallback = NoopLifecycleCallback()

    private var configuration: Configuration? = null

    /**
     * Set to a fresh random UUID when the object loads; after that only
     * resetSessionIdByConfiguration replaces it.
     */
    internal var sessionId: String = generateSessionId()

    /**
     * Caches the last license result so a passing checkLicense call skips decoding next time; init
     * resets it to false so a new config is checked again.
     */
    private var isLicensed = false

    /**
     * True until the first init that passes the license check; its value is handed to
     * FinAppInitializer.start.
     */
    private var isFirstInit = true

    internal var appletSessionCallback: IAppletApiManager.AppletSessionCallback? = null

    internal var appletProcessCallHandler: IAppletApiManager.AppletProcessCallHandler? = null

    internal var application: Application? = null
        private set
    /**
     * Duplicates are allowed, so a callback added twice is notified twice.
     */
    private val initStatusObservers: ArrayList<FinCallback<Any?>> by lazy { arrayListOf<FinCallback<Any?>>() }
    internal var finAppManager: FinAppManager? = null
        private set
    internal var initSuccess = false

    private fun generateSessionId(): String {
        return UUID.randomUUID().toString()
    }

    /**
     * The listener in init stores newConfig into configuration only after this call, so oldConfig
     * is the previous configuration. The first change always renews the id. An equal configuration
     * keeps it. Otherwise it is renewed only when orientation, keyboard and screen size all match,
     * meaning some other field changed. For example, rotating from portrait to landscape matches
     * no branch and keeps the id.
     */
    internal fun resetSessionIdByConfiguration(newConfig: Configuration) {
        val oldConfig = configuration
        when {
            oldConfig == null -> {
                sessionId = generateSessionId()
                Log.d(LOG_TAG, "onConfigurationChanged $sessionId")
            }
            oldConfig == newConfig -> Log.d(LOG_TAG, "onConfigurationChanged no change")
            // 方向、键盘及屏幕尺寸均未变化时才生成新的 sessionId
            oldConfig.orientation == newConfig.orientation
                    && oldConfig.keyboardHidden == newConfig.keyboardHidden
                    && oldConfig.screenWidthDp == newConfig.screenWidthDp
                    && oldConfig.screenHeightDp == newConfig.screenHeightDp -> {
                sessionId = generateSessionId()
                Log.d(LOG_TAG, "onConfigurationChanged $sessionId")
            }
        }
    }

    internal fun addInitStatusObserver(callback: FinCallback<Any?>) {
        initStatusObservers += callback
    }

    private fun initCallbackProgress(progress: Int, message: String) {
        initStatusObservers.forEach {
            it.onProgress(progress, message)
        }
    }

    private fun initCallbackSuccess(client: Any?) {
        initStatusObservers.forEach {
            it.onSuccess(client)
        }
        // Clearing after notifying means each observer gets exactly one final result, and a later
        // init needs its callbacks registered again.
        initStatusObservers.clear()
    }

    private fun initCallbackError(errorCode: Int, errorMessage: String?) {
        initStatusObservers.forEach {
            it.onError(errorCode, errorMessage)
        }
        initStatusObservers.clear()
    }

    fun isInitSuccess(): Boolean {
        return initSuccess
    }

    fun isDebugMode(): Boolean {
        return finAppConfig?.isDebugMode == true
    }

    fun isFinAppProcess(context: Context): Boolean {
        return FinAppProcess.CREATOR.isFinAppProcess(context)
    }

    internal fun removeInitStatusObserver(callback: FinCallback<Any?>) {
        initStatusObservers -= callback
    }

    /**
     * Before init sets application, the comparison is against null and so is always false.
     */
    private fun checkAppId(appId: String): Boolean {
        return appId == application?.packageName
    }

    /**
     * 所有 sdkKey 均能解析，且其中的应用标识与当前包名一致时才算授权通过
     */
    internal fun checkLicense(): Boolean {
        // Only a true cached value short-circuits; a false one is recomputed.
        if (isLicensed) {
            return true
        }
        // With no config or no store configs this returns false without updating isLicensed.
        val keys = finAppConfig?.finStoreConfigs?.map {
            it.sdkKey
        }
        if (keys.isNullOrEmpty()) {
            return false
        }
        val licenseService = FinoChatSDKCoreClient.getInstance().finoLicenseService()
        var valid = true
        for (key in keys) {
            // Decoding tries decodeKeyBySMx first and falls back to decodeKey when that result is
            // null or blank. If both fail, the method returns false at once and isLicensed is left
            // unchanged. The text is split on "&", and field 1 must equal the package name:
            // "a&com.example.host" passes only when the package is com.example.host.
            val appIds = (licenseService.decodeKeyBySMx(key, key.length)
                ?.takeIf {
                    it.isNotBlank()
                }
                ?: licenseService.decodeKey(key, key.length)
                ?.takeIf {
                    it.isNotBlank()
                }
                ?: return false).split("&")
            if (appIds.size < 2) {
                valid = false
                break
            }
            if (!checkAppId(appIds[1])) {
                valid = false
                break
            }
        }
        // Stores both outcomes, but only a true value is reused by the check at the top.
        isLicensed = valid
        return valid
    }

    /**
     * 所有 sdkKey 均须有效；任一 sdkKey 的第 4 项为 "1" 时返回 true
     */
    internal fun checkOfflineLicense(): Boolean {
        // Unlike checkLicense, no result is cached here, so every call decodes all keys again.
        val keys = finAppConfig?.finStoreConfigs?.map {
            it.sdkKey
        }
        if (keys.isNullOrEmpty()) {
            return false
        }
        val licenseService = FinoChatSDKCoreClient.getInstance().finoLicenseService()
        var offline = false
        for (key in keys) {
            val appIds = (licenseService.decodeKeyBySMx(key, key.length)
                ?.takeIf {
                    it.isNotBlank()
                }
                ?: licenseService.decodeKey(key, key.length)
                ?.takeIf {
                    it.isNotBlank()
                }
                ?: return false).split("&")
            if (appIds.size < 2) {
                return false
            }
            if (!checkAppId(appIds[1])) {
                return false
            }
            // Keys with fewer than four fields count as online. For example, keys "a&pkg&b&0" and
            // "a&pkg&b&1" together give true, because one true field is enough.
            if (appIds.size >= 4) {
                val keyOffline = appIds[3] == "1"
                Log.d("SDKKEY", "offline:${appIds[1]},$keyOffline")
                offline = offline || keyOffline
            }
        }
        return offline
    }

    /**
     * 解析 [sdkKey]，判断其中第 [index] 项是否为 "1"
     */
    fun checkLicense(sdkKey: String, index: Int): Boolean {
        // Unlike the no-argument overload, this does not compare field 1 with the package name; it
        // only needs at least two fields. For example, "a&pkg&1" gives true for index 2 and false
        // for index 5.
        val licenseService = FinoChatSDKCoreClient.getInstance().finoLicenseService()
        val appIds = (licenseService.decodeKeyBySMx(sdkKey, sdkKey.length)
            ?.takeIf {
                it.isNotBlank()
            }
            ?: licenseService.decodeKey(sdkKey, sdkKey.length)
            ?.takeIf {
                it.isNotBlank()
            }
            ?: return false).split("&")
        if (appIds.size < 2) {
            return false
        }
        return if (appIds.size > index) {
            appIds[index] == "1"
        } else {
            false
        }
    }

    /**
     * SDK的初始化，在宿主app的 [Application.onCreate()] 中调用
     * @param application 宿主app的应用上下文
     * @param finAppConfig SDK配置项，详见[FinAppConfig]
     * @param finCallback 若需在初始化回调中处理结果，可在此监听
     */
    fun init(application: Application, finAppConfig: FinAppConfig, finCallback: FinCallback<Any?>?) {
        // Outside the main process, init returns before finCallback is registered, so that
        // callback is never called.
        if(!isMainProcess(application)){
            return
        }
        FinAppClient.application = application
        application.registerComponentCallbacks(object : ComponentCallbacks {
            override fun onConfigurationChanged(newConfig: Configuration) {
                Log.d(LOG_TAG, "onConfigurationChanged \r\n ${configuration.toString()} \r\n $newConfig")
                // The reset must run before configuration is overwritten, because it compares
                // against the stored value.
                resetSessionIdByConfiguration(newConfig)
                configuration = newConfig
            }

            override fun onLowMemory() {
                Log.d(LOG_TAG, "onLowMemory")
            }
        })
        FinAppClient.finAppConfig = finAppConfig
        finAppManager = FinAppManager(application, finAppConfig)
        // Clearing the cache forces the keys in the new finAppConfig to be decoded and checked.
        isLicensed = false
        if (finCallback != null) {
            // Registered before the version and license checks so that either error path reaches
            // this callback.
            addInitStatusObserver(finCallback)
        }
        // The version error is reported before any license work is done.
        if (Build.VERSION.SDK_INT < 19) {
            initCallbackError(
                ERROR_CODE_INVALID_SDK_VERSION,
                application.getString(R.string.fin_applet_min_sdk_version_error)
            )
            return
        }

        checkLicense()
        Log.d(LOG_TAG, "init isLicensed : $isLicensed")
        if (!isLicensed) {
            initCallbackError(
                ERROR_CODE_INVALID_SDK_KEY,
                application.getString(R.string.fin_applet_app_key_is_invalid)
            )
            return
        }


        // finAppManager was assigned above in this call, so the non-null assertion holds.
        FinAppInitializer().start(application, finAppConfig, finAppManager!!, isFirstInit)
        NetworkMonitor(application, "").start()
        // Set only after the initializer and network monitor have started; the success
        // notification that follows clears the observers.
        initSuccess = true
        isFirstInit = false
        initCallbackSuccess(null)
    }

}
