/*
 * Holds process-wide state for the running applet in one singleton: the container that supplies
 * app info and config, the web-view and package managers, launch, resume and pause timestamps,
 * start parameters and domain certificates. init() must run first, because most getters read the
 * lateinit container through it. Each init() also rebuilds both managers and clears the handlers
 * to null. The lifecycle calls feed the timestamps that getAppLaunchDuration() reads. Several
 * getters read the applet's config in the applet process and FinAppClient's config in other
 * processes.
 */
package com.syvonix.lib.applet.main

import android.app.Application
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.Log
import android.webkit.URLUtil
import android.webkit.WebView
import android.widget.ImageView
import com.syvonix.finochat.sdkcore.client.FinoChatSDKCoreClient
import com.syvonix.lib.applet.api.ApiUrlChecker
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppInfo.StartParams
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.core.ext.runOnUiThread
import com.syvonix.lib.applet.core.net.DomainCrtManager
import com.syvonix.lib.applet.modules.domain.DomainChecker as SdkHandler
import com.syvonix.lib.applet.core.packages.AppPackageManager
import com.syvonix.lib.applet.store.StoreManager
import com.syvonix.lib.applet.db.entity.DomainCrt
import com.syvonix.lib.applet.ipc.FinAppProcess
import com.syvonix.lib.applet.modules.imageloader.DrawableCallback
import com.syvonix.lib.applet.modules.imageloader.FileCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.page.view.webview.WebViewManager
import com.syvonix.lib.applet.rest.model.MenuInfo
import com.syvonix.lib.applet.utils.getCurrentProcessName
import java.io.File
import java.util.concurrent.Executors
import kotlin.math.max

object FinAppDataSource {

    /** The applet's config store is this object itself. */
    @JvmField
    val AppletConfigStore: FinAppDataSource = this

    object AppletStateUtils {
        /** Page web views take the view html early once every package of the applet is loaded. */
        @JvmStatic
        fun shouldInjectPageHtml(): Boolean =
            packageManager.isPackageMode() && packageManager.isSubpackagesLoaded()
    }

    /**
     * The executor is created on the first execute(), and its tasks run in the order they are
     * submitted.
     */
    private val executor by lazy { Executors.newSingleThreadExecutor() }

    /** Runs action off the calling thread, one action at a time. */
    fun execute(action: () -> Unit) {
        executor.execute(action)
    }

    fun getAppInfo(): FinAppInfo = finAppInfo

    fun getPackageLoadState(): AppPackageManager = packageManager

    fun isLocalAssetsAppletByPath(info: FinAppInfo): Boolean = info.isLocalAssetsApplet()

    fun isLocalAppletInfo(info: FinAppInfo): Boolean = info.isLocalApplet

    /**
     * This is set only by init(). Reading appConfig, finAppConfig or finAppInfo before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var finAppletContainer: FinAppletContainer
    lateinit var webViewManager: WebViewManager
    lateinit var packageManager: AppPackageManager
    private lateinit var storeManager: StoreManager
    /**
     * init() resets this to null, together with apiHandler, menuInfo and domainCrtManager.
     */
    var sdkHandler: SdkHandler? = null
    var apiHandler: ApiUrlChecker? = null
    var menuInfo: MenuInfo? = null
    var domainCrtManager: DomainCrtManager? = null

    val appConfig: AppConfig
        get() = finAppletContainer.appConfig

    val finAppConfig: FinAppConfig
        get() = finAppletContainer.finAppConfig

    val finAppInfo: FinAppInfo
        get() = finAppletContainer.finAppInfo

    val isLocalApplet: Boolean
        get() = finAppInfo.isLocalApplet
    val isLocalAssetsApplet: Boolean
        get() = finAppInfo.isLocalAssetsApplet()


    /**
     * These are times from System.currentTimeMillis(), and 0 means not yet recorded.
     */
    private var lastLaunchTime: Long = 0
    private var lastResumeTime: Long = 0
    private var lastPauseTime: Long = 0

    var isPaused = false
        private set

    private var appOpenTime: Long = 0
    private var startParams: StartParams? = null
    /**
     * This is a deepCopy() taken by setStartParams(), stored next to the object that was passed
     * in.
     */
    private var startParamsCopy: StartParams? = null
    val frameworkVersion: String
        get() = finAppInfo.frameworkVersion

    val appId: String
        get() = finAppInfo.appId

    val isDebugMode: Boolean
        get() = finAppConfig.isDebugMode

    /** The debug flag in either process: the applet's config in an applet, the client's elsewhere. */
    fun isDebugMode2(): Boolean =
        if (::finAppletContainer.isInitialized) isDebugMode else FinAppClient.isDebugMode()

    val isDisableRequestPermissions: Boolean
        get() = finAppConfig.isDisableRequestPermissions

    fun getStartParamsCopy(): StartParams? {
        return startParamsCopy
    }

    fun getStartParams(): StartParams? {
        return startParams
    }

    fun getAppOpenTime(): Long {
        return appOpenTime
    }

    fun onResume() {
        recordResumeTime(System.currentTimeMillis())
        isPaused = false
    }

    fun onPause() {
        lastPauseTime = System.currentTimeMillis()
        isPaused = true
    }

    private fun recordLaunchTime() {
        setLaunchTime(System.currentTimeMillis())
        isPaused = false
    }

    private fun setLaunchTime(launchTime: Long) {
        setAppOpenTime(launchTime)
        lastLaunchTime = launchTime
    }

    private fun recordResumeTime(resumeTime: Long) {
        // appOpenTime is filled here only if no launch has set it, so a later resume never moves
        // it.
        if (appOpenTime == 0L) {
            setAppOpenTime(resumeTime)
        }

        lastResumeTime = resumeTime
    }

    fun getAppLaunchDuration(): Long {
        // The duration is measured from the later of launch and resume. For example, launch 1000,
        // resume 5000 and pause 8000 give a start of 5000 and a result of 3000.
        val startTime = max(lastLaunchTime, lastResumeTime)
        FinAppTrace.d("FinAppDataSource", "getAppLaunchDuration  : $lastLaunchTime, $lastResumeTime, $startTime")
        return lastPauseTime - startTime
    }

    fun init(activity: FinAppHomeActivity) {
        finAppletContainer = activity.finAppletContainer
        recordLaunchTime()
        // A deepCopy() of the info's params is handed on rather than the params object itself;
        // null params leave both fields null.
        setStartParams(finAppInfo.startParams?.deepCopy())
        setWebViewDataDirectorySuffix(activity)
        webViewManager = WebViewManager(activity)
        packageManager = AppPackageManager(activity)
        // Web contents debugging for all WebViews in the process follows the applet's debug flag.
        WebView.setWebContentsDebuggingEnabled(isDebugMode)
        sdkHandler = null
        apiHandler = null
        menuInfo = null
        domainCrtManager = null
    }

    private fun setWebViewDataDirectorySuffix(context: Context) {
        // WebView.setDataDirectorySuffix exists only from API 28.
        if (Build.VERSION.SDK_INT < 28) {
            return
        }

        // The suffix is set only once per process. Android throws if it is set after a WebView has
        // been created, and the catch below logs that case.
        if (webViewDataSuffix == null) {
            var suffix = getCurrentProcessName(context)
            if (suffix.isNullOrBlank()) {
                // If the process name is blank, the suffix falls back to the context's simple
                // class name, for example FinAppHomeActivity.
                suffix = context::class.java.simpleName
            }
            webViewDataSuffix = suffix
            FinAppTrace.d("FinAppDataSource", "webViewDataDirectorySuffix : $webViewDataSuffix")

            try {
                WebView.setDataDirectorySuffix(webViewDataSuffix)
            } catch (e: Exception) {
                e.printStackTrace()
                FinAppTrace.e("FinAppDataSource", "setDataDirectorySuffix : ${e.localizedMessage}")
            }
        }
    }

    @Volatile
    private var webViewDataSuffix: String? = null

    fun FinAppInfo.isLocalAssetsApplet(): Boolean {
        // An applet counts as local-assets only if it has no appPath and its store name equals the
        // local-assets constant.
        return appPath.isNullOrBlank() && finStoreConfig.storeName == FinStoreConfig.LOCAL_ASSETS_FIN_STORE_NAME_MD5
    }

    fun setAppOpenTime(appOpenTime: Long) {
        Log.d("FinAppDataSource", "appOpenTime set $appOpenTime")
        this.appOpenTime = appOpenTime
    }

    fun setStartParams(startParams: StartParams?) {
        // The copy is taken before the original is stored, so the two fields start out equal.
        this.startParamsCopy = startParams?.deepCopy()
        this.startParams = startParams
    }

    fun getCustomWebViewUserAgent(context: Context): String {
        return if (FinAppProcess.CREATOR.isFinAppProcess(context)) {
            // In the applet process the applet's config is used; in other processes FinAppClient's
            // config is used, giving "" when that config or its value is null.
            finAppConfig.customWebViewUserAgent ?: ""
        } else {
            FinAppClient.finAppConfig?.customWebViewUserAgent ?: ""
        }
    }

    fun getWebViewMixedContentMode(context: Context): Int {
        return if (FinAppProcess.CREATOR.isFinAppProcess(context)) {
            finAppConfig.webViewMixedContentMode
        } else {
            // -1 is returned when the client config is missing.
            FinAppClient.finAppConfig?.webViewMixedContentMode ?: -1
        }
    }

    fun loadAppAvatar(context: Context, imageView: ImageView) {
        ImageLoader.get(context).load(finAppInfo.appAvatar, AvatarLoadCallback(context, imageView))
    }

    class AvatarLoadCallback(private val context: Context, private val imageView: ImageView) : DrawableCallback {
        override fun onLoadSuccess(drawable: Drawable) {
            // The drawable is set on the UI thread, whatever thread the loader calls back on.
            context.runOnUiThread { imageView.setImageDrawable(drawable) }
        }

        override fun onLoadFailure() {

        }
    }

    fun preloadMenuImages(context: Context, menuInfo: MenuInfo?) {
        // Downloads one menu image, retrying a failed download up to three times.
        fun preloadImage(image: String) {

            // The count is shared by every attempt for this image, so it lasts across the nested
            // load() calls and allows at most four requests in all.
            var retryCount = 0

            fun load() {
                ImageLoader.get(context).load(image, object : FileCallback {
                    override fun onLoadSuccess(file: File) {
                        FinAppTrace.d("FinAppDataSource", "loadMenuImage onLoadSuccess")
                    }

                    override fun onLoadFailure() {
                        FinAppTrace.d("FinAppDataSource", "loadMenuImage onLoadFailure : $retryCount")
                        if (retryCount < 3) {
                            retryCount += 1
                            load()
                        }
                    }

                })
            }

            load()
        }

        // Null lists, null entries and null or blank images are skipped.
        menuInfo?.list?.forEach {
            it?.image?.also { image ->
                if (image.isNotBlank()) {
                    preloadImage(
                        if (URLUtil.isNetworkUrl(image)) {
                            image
                        } else {
                            // A relative path such as /img/a.png has the store's apiServer string
                            // put in front of it exactly as it is, with no separator added.
                            finAppInfo.finStoreConfig.apiServer + image
                        })
                }
            }
        }
    }

    fun initDomainCerts(application: Application) {
        val finLicenseService = FinoChatSDKCoreClient.getInstance().finoLicenseService()
        // storeManager is created here, so any other use of it depends on this call having run
        // first.
        storeManager = StoreManager(application)
        setDomainCrts(
            storeManager.getDomainCrtStore(finAppInfo.groupId ?: "").loadAll()?.map {
                it.deepCopy().apply {
                    val decodedStr = crt ?: ""
                    val crtStrLen = decodedStr.length
                    var crtStr = finLicenseService.decodeKeyBySMx(
                        decodedStr,
                        crtStrLen
                    )
                    // If decodeKeyBySMx returns null or blank, decodeKey is tried on the same
                    // input, and its result is stored even if it is blank.
                    if (crtStr.isNullOrBlank()) {
                        crtStr = finLicenseService.decodeKey(
                            decodedStr,
                            crtStrLen
                        )
                    }
                    crt = crtStr
                }
            })
    }

    fun setDomainCrts(crts: List<DomainCrt>?) {
        // The manager is created lazily. Because init() sets it to null, the first call after each
        // init() builds a new one.
        if (domainCrtManager == null) {
            domainCrtManager = DomainCrtManager()
        }

        domainCrtManager?.setDomainCrts(crts)
    }

    fun isDomainAllowed(domain: String?): Boolean {
        if (domain.isNullOrBlank()) {
            return false
        }
        // The domain must exactly match one of the configured domains. Null or blank input, or a
        // missing domain list, gives false.
        return appConfig.domains?.any { it == domain } ?: false
    }

    fun runIfRelease(action: () -> Unit) {
        val event = finAppInfo.appType
        FinAppTrace.d("FinAppDataSource", "recordEvent $event")
        // The action runs only when appType equals "release"; for any other value, including null,
        // nothing runs.
        if (event != "release") {
            return
        }

        action()
    }

    val FinAppInfo.isLocalApplet: Boolean
        get() {
            // Local applets are identified by the store name alone, while isLocalAssetsApplet()
            // also needs a blank appPath.
            return finStoreConfig.storeName == FinStoreConfig.LOCAL_FIN_STORE_NAME_MD5
        }

}
