/*
 * Loads and runs one applet inside FinAppHomeActivity. loadApplet sends each launch to the launch
 * handler by local path or appType. The first setAppletVisible or hideLoading call runs
 * initialize, which builds the AppConfig, both API managers and the AppService, registers the
 * lifecycle observer and starts the framework sync. Lifecycle and host callbacks reach those
 * objects only through invokeIfInitialized, which skips them until appService is assigned. Load
 * failures, readiness and the loading flag are reported to the StateManager. Service-ready
 * parameters wait in pendingServiceParams until the service reports ready.
 */
package com.syvonix.lib.applet.main.launch

import android.content.Intent
import android.os.RemoteException
import android.webkit.ValueCallback
import com.syvonix.lib.applet.api.ApiInvoker
import com.syvonix.lib.applet.api.ApisManager
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.lifecycle.LifecycleListener
import com.syvonix.lib.applet.lifecycle.LifecycleState
import com.syvonix.lib.applet.main.AppletContainerDispatcher
import com.syvonix.lib.applet.main.AppletUpdateNotifier
import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.FinAppletContainer
import com.syvonix.lib.applet.main.MeasureManager
import com.syvonix.lib.applet.main.event.EventListener
import com.syvonix.lib.applet.main.event.PerformanceEventReporter
import com.syvonix.lib.applet.main.state.StateManager
import com.syvonix.lib.applet.main.state.StateManagerImpl
import com.syvonix.lib.applet.main.error.FailureState
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.service.AppService
import com.syvonix.lib.applet.support.ext.applyWindowStyle
import com.syvonix.lib.applet.support.ext.replaceAppletName
import com.syvonix.lib.applet.sync.AppSyncManager
import com.syvonix.lib.applet.sync.FinAppDownloader
import com.syvonix.lib.applet.utils.CacheDirUtils
import com.syvonix.lib.applet.utils.MainHandlerHolder
import com.syvonix.uniplugins_mopsdk.R
import com.google.gson.JsonObject

/*
* 负责小程序启动和初始化的工作
* */
internal class AppletLoader(
    private val activity: FinAppHomeActivity
) : ContainerController {

    /**
     * Both managers are assigned only in initialize, so any use must come after it or go through
     * invokeIfInitialized, otherwise the lateinit access throws.
     */
    private lateinit var apisManager: ApisManager
    private lateinit var webApisManager: ApiInvoker
    /**
     * Whether this lateinit has been assigned is the single "initialized" flag read by
     * isServiceInitialized and invokeIfInitialized.
     */
    override lateinit var appService: AppService
        private set

    /**
     * Holds params from launchService(params, false) while the service is not ready; a later call
     * with ready=true sends them once and clears the field, so only the latest pending value
     * survives.
     */
    private var pendingServiceParams: String? = null
    /**
     * Set only by onServiceStart when the package manager does not ask to wait; onServiceReady
     * then skips clearing the loading flag a second time.
     */
    private var serviceStarted = false
    /**
     * Created at most once and reused by every registerLifecycle call.
     */
    private var lifecycleObserver: LifecycleListener? = null

    /**
     * Adapts EventListener calls to onFinAppletEvent; the named variant passes packName so the
     * event is reported for that package.
     */
    val finAppletEventCallback: EventListener by lazy {
        object : EventListener {
            override fun dispatch(eventName: String, dispatch: Boolean) {
                onFinAppletEvent(eventName, dispatch = dispatch)
            }

            override fun dispatchWithName(packName: String, eventName: String, dispatch: Boolean) {
                onFinAppletEvent(eventName, packName, dispatch = dispatch)
            }
        }
    }
    /**
     * Shares the activity and the event callback, so launch paths report their progress through
     * onFinAppletEvent.
     */
    val finAppletLoadEntry: AppletLaunchHandler by lazy {
        AppletLaunchHandlerImpl(
            activity,
            finAppletEventCallback
        )
    }
    /**
     * Resolved on first use and reused for every onFinAppletEvent report.
     */
    val finAppletEventManager: PerformanceEventReporter by lazy { PerformanceEventReporter.getInstance() }
    override val finAppletStateManager: StateManager by lazy { StateManagerImpl(activity) }
    val appletUpdateManager: AppletUpdateNotifier by lazy { AppletUpdateNotifier(activity) }
    /**
     * Lazy, so the config getters are evaluated once, at first use, and the downloader keeps those
     * values.
     */
    override val finAppDownloader: FinAppDownloader by lazy {
        FinAppDownloader(
            activity.application,
            finAppConfig,
            finStoreConfig
        )
    }

    /**
     * Syncs the current FinAppInfo, then loads the framework from appletPath and appletDir. Only
     * when that load returns true are the package marked synced, the state set ready and usage
     * recorded. Sync or framework failures end in onLoadFailed(error, false).
     */
    private fun syncApplet() {
        FinAppTrace.d(TAG, "sync app")
        val appletSynchronizer = AppSyncManager()
        val appInfo = finAppInfo

        appletSynchronizer.sync(
            activity,
            appInfo,
            object : FinSimpleCallback<Any>() {
                override fun onSuccess(data: Any?) {
                    // runOnUiThread runs this block at once on the main thread and otherwise posts
                    // it there, so framework loading and the state change always happen on the UI
                    // thread.
                    activity.runOnUiThread {
                        val pathUnziped = CacheDirUtils.loadFramework(
                            activity,
                            appletPath,
                            appletDir
                        )
                        if (pathUnziped) {
                            // The package manager is told before the state manager, so readiness
                            // handlers see a synced package.
                            FinAppDataSource.packageManager.onAppletSynced()
                            finAppletStateManager.onAppletReady()
                            activity.recordAppletUsage(finAppInfo.appId)
                        } else {
                            val errorMessage =
                                activity.getString(R.string.fin_applet_framework_load_failed)
                            finAppletStateManager.onLoadFailed(
                                Error("", errorMessage),
                                false
                            )
                        }
                    }

                }

                // The sync's own code and message are dropped; the user sees the unzip-failed text
                // with the applet name replaced by finAppConfig.appletText.
                override fun onError(errorCode: Int, errorMessage: String?) {
                    val m = activity.getString(R.string.fin_applet_unzip_failed)
                    val message = m.replaceAppletName(finAppConfig.appletText)
                    val error = Error("", message)
                    finAppletStateManager.onLoadFailed(error, false)
                }

                // Only actions 103 and 104 become dispatched unzip start and done events; every
                // other action value is ignored.
                override fun onProgress(action: Int, `object`: String?) {
                    when (action) {
                        103 -> onFinAppletEvent(
                            "unzip_applet_start",
                            dispatch = true
                        )
                        104 -> onFinAppletEvent(
                            "unzip_applet_done",
                            dispatch = true
                        )
                    }
                }
            }
        )
    }


    /**
     * Like the getters below, this reads through activity.finAppletContainer on every access, so
     * it reflects whatever object the container holds at that moment.
     */
    private val finAppInfo: FinAppInfo
        get() = finAppletContainer.getFinAppInfo()


    private val finAppletContainer: FinAppletContainer
        get() = activity.finAppletContainer

    private val appletPath: String
        get() = finAppletContainer.getStoreName2()


    private val finStoreConfig: FinStoreConfig
        get() = finAppletContainer.getFinStoreConfig2()


    private val appletDir: String
        get() = finAppletContainer.getFrameworkVersion3()


    /**
     * Both getters use !!, so they throw NullPointerException if the container has not yet created
     * its layout or page manager.
     */
    private val loadingState: MeasureManager
        get() = finAppletContainer.getAppletLayout()!!

    private val pageManager: AppletContainerDispatcher
        get() = finAppletContainer.getPageManager()!!


    /**
     * The order matters. setAppConfig comes first because the appConfig getter reads it back from
     * the container. The managers are built with that config, and AppService needs apisManager.
     * Once appService is assigned, the controller counts as initialized for the rest of this
     * method and for onInitComplete.
     */
    private fun initialize() {
        FinAppTrace.d(TAG, "onCreate")
        finAppletContainer.setAppConfig(
            AppConfig(
                finAppInfo.appId,
                appletPath,
                appletDir,
                finAppConfig
            )
        )
        // appConfig here is the getter, returning the AppConfig stored just above.
        finAppletContainer.initAppletLayout(appConfig)

        apisManager = ApisManager(activity, this, appConfig)
        apisManager.initialize()

        webApisManager = ApiInvoker(activity, this, appConfig)
        webApisManager.initialize()

        // From this assignment on, isServiceInitialized is true, so invokeIfInitialized actions
        // begin to run.
        appService = AppService(activity, this, apisManager)

        registerLifecycle()

        FinAppDataSource.initDomainCerts(activity.application)

        // Starts the asynchronous framework sync; its result arrives later through the callback in
        // syncApplet.
        syncApplet()

        finAppletContainer.onInitComplete(webApisManager, apisManager, appService)
    }

    /**
     * Turns true at the assignment inside initialize, before that method returns.
     */
    private val isServiceInitialized: Boolean get() = this::appService.isInitialized

    private val appConfig: AppConfig
        get() = finAppletContainer.getAppConfig()


    private val finAppConfig: FinAppConfig
        get() = finAppletContainer.getFinAppConfig()

    /**
     * Reuses the running container for another applet. Local asset and local applets always
     * switch. Any other target switches only when both target and current are "release" and the
     * target is not already downloading, and then a release load starts. Anything else returns
     * false, for example a "trial" target, or a "release" target while a "review" applet runs.
     */
    override fun switchApplet(finAppInfo: FinAppInfo): Boolean {
        // Copies launch fields into the container's existing FinAppInfo object, so every getter
        // reading finAppInfo sees the new appId afterwards; fields not copied here keep their old
        // values.
        val nextInfoAction = {
            val info = activity.finAppletContainer.getFinAppInfo()
            info.appId = finAppInfo.appId
            info.sequence = finAppInfo.sequence
            info.appType = finAppInfo.appType
            info.startParams = finAppInfo.startParams
            info.cryptInfo = finAppInfo.cryptInfo
            info.fromAppId = finAppInfo.fromAppId
            info.finStoreConfig = finAppInfo.finStoreConfig
            info.grayAppletVersionConfigs = finAppInfo.grayAppletVersionConfigs
            info.startTime = finAppInfo.startTime
            info.launchTime = finAppInfo.launchTime
            info.isFromManager = finAppInfo.isFromManager
        }
        return if (FinAppDataSource.isLocalAssetsAppletByPath(finAppInfo) || FinAppDataSource.isLocalAppletInfo(
                finAppInfo
            )
        ) {
            nextInfoAction()
            true
        } else {
            when (finAppInfo.appType) {
                "release" -> {
                    // Inside the "release" branch, this checks that the current applet is also
                    // "release".
                    if (finAppInfo.appType == finAppletContainer.getFinAppInfo().appType) {
                        if (finAppDownloader.isDownloading(finAppInfo)) {
                            false
                        } else {
                            nextInfoAction()
                            finAppletLoadEntry.loadReleaseApplet(finAppInfo)
                            true
                        }
                    } else false
                }
                else -> false
            }
        }
    }

    /**
     * Marks the state as loading before routing. The asset-path check comes before the local-info
     * check, then appType decides. An appType outside the five listed values starts no load,
     * leaving only the onLoad state change.
     */
    override fun loadApplet(finAppInfo: FinAppInfo) {
        finAppletStateManager.getState().onLoad()
        when {
            FinAppDataSource.isLocalAssetsAppletByPath(finAppInfo) -> {
                finAppletLoadEntry.loadLocalAssetsApplet(finAppInfo)
            }
            FinAppDataSource.isLocalAppletInfo(finAppInfo) -> finAppletLoadEntry.loadLocalApplet(finAppInfo)
            else -> when (finAppInfo.appType) {
                "review" -> {
                    finAppletLoadEntry.loadReviewApplet(finAppInfo)
                }

                "release" -> {
                    finAppletLoadEntry.loadReleaseApplet(finAppInfo)
                }

                "development" -> {
                    finAppletLoadEntry.loadDevelopmentApplet(finAppInfo)
                }

                "trial" -> {
                    finAppletLoadEntry.loadTrialApplet(finAppInfo)
                }

                "temporary" -> {
                    finAppletLoadEntry.loadTemporaryApplet(finAppInfo)
                }
            }
        }
    }

    /**
     * On failure a blank message is replaced with the default download-failed text and reported
     * with false. The update manager is told on both outcomes, always with true as its first
     * argument.
     */
    override fun onDownloadResult(success: Boolean, title: String, message: String) {
        if (!success) {
            val m = message.takeIf { it.isNotBlank() } ?: activity.getString(
                R.string.fin_applet_service_exception_download_failed
            )
            val error = Error(title, m)
            finAppletStateManager.onLoadFailed(error, false)
        }
        activity.runOnUiThread {
            appletUpdateManager.handleUpdateResult(true, success)
        }
    }

    /**
     * Runs only under runIfRelease and through the AIDL server API. All values are read from the
     * current FinAppInfo at call time, and any exception while gathering or logging is printed and
     * swallowed. The lambda returns null.
     */
    override fun recordAppletCloseEvent() {
        FinAppDataSource.runIfRelease {
            activity.invokeAidlServerApi("recordAppletCloseEvent") {
                try {
                    val closeTime = System.currentTimeMillis()
                    val appId = finAppInfo.appId
                    val appVersion = finAppInfo.appVersion
                    val sequence = finAppInfo.sequence
                    val isGray = finAppInfo.isGrayVersion
                    val frameworkVersion = appletDir
                    val groupId = finAppInfo.groupId
                    val apiServer = finStoreConfig.apiServer
                    val openTime = FinAppDataSource.getAppOpenTime()
                    val activePage = finAppletContainer.getActivePage()
                    it.logEvent(
                        appId,
                        appVersion,
                        sequence,
                        isGray,
                        frameworkVersion,
                        groupId,
                        apiServer,
                        closeTime,
                        openTime,
                        closeTime,
                        activePage?.pagePath
                    )

                    // Resetting to 0 re-arms notifyEnterForeground, which stores a new open time
                    // only while the stored value is 0.
                    FinAppDataSource.setAppOpenTime(0L)

                } catch (e: Exception) {
                    e.printStackTrace()
                }
                null
            }
        }
    }

    /**
     * Logs the result, then passes success both as the second onLoadFailed argument and to
     * handleNewVersion on the UI thread.
     */
    override fun reportResult(success: Boolean, title: String, message: String) {
        FinAppTrace.d(
            TAG,
            "onGetAppletInfoFailure title=$title message=$message hasDownloadedApplet=$success"
        )
        val error = Error(title, message)
        finAppletStateManager.onLoadFailed(error, success)

        activity.runOnUiThread {
            appletUpdateManager.handleNewVersion(true, success)
        }
    }

    /**
     * On its first call after the loader exists, this runs initialize on the UI thread. It then
     * replays onStarted and onResume if the activity is already past those stages, since the
     * earlier callbacks found nothing initialized. Later calls only update the update manager.
     */
    override fun setAppletVisible(toshow: Boolean) {
        activity.runOnUiThread {
            appletUpdateManager.handleUpdateResult(toshow, true)

            if (!isServiceInitialized) {
                initialize()
                // Example: if the activity is already RESUMED, both checks pass, and onStarted
                // then onResume run in normal lifecycle order.
                if (activity.lifecycleRegistry.getCurrentState().isAtLeast(LifecycleState.Stage.STARTED)) {
                    onStarted()
                }

                if (activity.lifecycleRegistry.getCurrentState().isAtLeast(LifecycleState.Stage.RESUMED)) {
                    onResume()
                }
            }
        }
    }

    override fun onNavigateBackApp(result: String) {
        activity.runOnUiThread { notifyEnterForeground(result) }
    }

    override fun setFullscreen(isFull: Boolean, isTransparentTitle: Boolean) {
        activity.runOnUiThread {
            appletUpdateManager.handleNewVersion(isFull, isTransparentTitle)
        }
    }

    /**
     * The observer is removed first; managers and pages are destroyed only if initialized, while
     * the state's onDestroy always runs.
     */
    override fun onDestroy() {
        unregisterLifecycle()

        invokeIfInitialized({
            apisManager.onDestroy()
            webApisManager.onDestroy()
            pageManager.onDestroy()
        })
        finAppletStateManager.getState().onDestroy()
    }

    /**
     * The background event reaches the service before the state sees onStop.
     */
    override fun onStop() {
        notifyEnterBackground()
        finAppletStateManager.getState().onStop()
    }

    /**
     * In FailureState the swipe-back layout and managers are not resumed, but the state still gets
     * onResume; the state is read again after the block.
     */
    override fun onResume() {
        val state = finAppletStateManager.getState()
        if (state !is FailureState) {
            invokeIfInitialized({
                pageManager.getSwipeBackLayout()?.onResume()
                apisManager.onResume()
                webApisManager.onResume()
            })
        }
        finAppletStateManager.getState().onResume()
    }

    /**
     * Unlike onResume, pausing does not check for FailureState.
     */
    override fun onPause() {
        invokeIfInitialized({
            apisManager.onPause()
            webApisManager.onPause()
        })
        finAppletStateManager.getState().onPause()
    }

    /**
     * Same lazy initialization as setAppletVisible, without the update manager call; once
     * appService exists, repeat calls do nothing.
     */
    override fun hideLoading() {
        activity.runOnUiThread {
            if (!isServiceInitialized) {
                initialize()
                if (activity.lifecycleRegistry.getCurrentState().isAtLeast(LifecycleState.Stage.STARTED)) {
                    onStarted()
                }

                if (activity.lifecycleRegistry.getCurrentState().isAtLeast(LifecycleState.Stage.RESUMED)) {
                    onResume()
                }
            }
        }
    }

    /**
     * A null package is reported as page-not-found and a non-null one as a package fetch failure;
     * path is only logged.
     */
    override fun onGetPackageFailed(path: String?, pack: Package?) {
        FinAppTrace.d(TAG, "onGetPackageFailed $path, $pack")
        if (pack == null) {
            val message = activity.getString(R.string.fin_applet_page_not_found)
            finAppletStateManager.onLoadFailed(Error("", message), false)
        } else {
            val message = activity.getString(R.string.fin_applet_get_package_failed)
            finAppletStateManager.onLoadFailed(Error("", message), false)
        }
    }

    /**
     * Flushes the update notifier's pending work on the UI thread once the applet's launch is
     * called.
     */
    override fun onLaunchCalled() {
        FinAppTrace.d(TAG, "onLaunchCalled()")
        activity.runOnUiThread {
            appletUpdateManager.flushPending()
        }
    }

    override fun onServiceLoading() {
        FinAppTrace.d(TAG, "onServiceLoading()")
        // Needs both the layout (checked with !!) and an assigned appService, otherwise it throws.
        loadingState.onServiceLoading(appService)
    }

    /**
     * Applies the window style unless float mode is on. It clears loading only if onServiceStart
     * did not, then flushes pending launch params. Only after that is the page manager told the
     * service is ready.
     */
    override fun onServiceReady() {
        FinAppTrace.d(TAG, "onServiceReady()")
        if (!FinAppDataSource.finAppConfig.isFloatModel) {
            activity.applyWindowStyle()
        }
        if (!serviceStarted) {
            updateLoadingState()
        }
        // Flushes parameters stored by launchService(params, false) while the service was not
        // yet ready.
        launchService(pendingServiceParams, true)
        pageManager.onServiceReady()
    }

    /**
     * Clears loading early only when the package manager does not ask to wait for ready; otherwise
     * onServiceReady does it.
     */
    override fun onServiceStart() {
        FinAppTrace.d(TAG, "onServiceStart()")
        if (!FinAppDataSource.packageManager.shouldWaitForReady()) {
            serviceStarted = true
            updateLoadingState()
        }
    }

    /**
     * With ready=true it sends any stored params once. With ready=false it sends at once if the
     * service is ready, or stores them otherwise. Example: launchService(null, false) before
     * readiness stores "{}", and the later onServiceReady sends onServiceReadyDone with "{}" to
     * web view 0.
     */
    override fun launchService(params: String?, ready: Boolean) {
        if (ready) {
            // Flush the parameters that were held back while the service was not ready
            pendingServiceParams?.let {
                notifyServiceSubscribeHandler(
                    "onServiceReadyDone",
                    it,
                    0
                )
                pendingServiceParams = null
            }
        } else {
            // Reads appService directly, so calling this with ready=false before initialize throws
            // UninitializedPropertyAccessException.
            if (appService.isServiceReady()) {
                notifyServiceSubscribeHandler(
                    "onServiceReadyDone",
                    params ?: "{}",
                    0
                )
            } else {
                pendingServiceParams = params ?: "{}"
            }
        }
    }

    /**
     * Forwards the event to the service only once initialized.
     */
    override fun notifyServiceSubscribeHandler(event: String?, params: String?, webViewId: Int) {
        invokeIfInitialized({
            val rawMessage = "notifyServiceSubscribeHandler('%s', %s, %s)"
            val message = String.format(rawMessage, event, params, webViewId)
            FinAppTrace.d(TAG, message)

            appService.subscribeHandler(event, params, webViewId)

            // A DOMContentLoaded event is checked for cold start. It is skipped while paused or
            // when the page or its path is missing. Example: pageURL "/pages/index/index" becomes
            // "pages/index/index", and a page path containing it records cold_start. A missing or
            // blank pageURL falls back to rootPath.
            if ("DOMContentLoaded" == event) {
                FinAppTrace.d(TAG, "DOMContentLoaded")
                if (FinAppDataSource.isPaused) {
                    return@invokeIfInitialized
                }
                val entryPage = pageManager.getPage(webViewId) ?: return@invokeIfInitialized

                val finStartParams = FinAppDataSource.getStartParams()

                var initialPageURL: String =
                    if (finStartParams == null) {
                        appConfig.rootPath
                    } else {
                        val str = finStartParams.pageURL ?: ""
                        str.takeUnless { it.isBlank() } ?: appConfig.rootPath
                    }

                if (initialPageURL.startsWith("/")) {
                    initialPageURL = initialPageURL.substring(1)
                }

                val pagePath = entryPage.pagePath ?: return@invokeIfInitialized
                if (pagePath.contains(initialPageURL))
                    finAppletStateManager.recordPageEvent("cold_start", pagePath)
            }
        })
    }

    /**
     * Logs, then passes the event to the page manager unchanged; there is no initialization check,
     * so the page manager must exist.
     */
    override fun notifyPageSubscribeHandler(event: String?, params: String?, webViewIds: IntArray?) {
        val rawMessage = "notifyPageSubscribeHandler(%s, %s, %s)"
        val message = String.format(rawMessage, webViewIds?.contentToString(), event, params)
        FinAppTrace.d(TAG, message)

        pageManager.notifyPageSubscribeHandler(event, params, webViewIds)
    }

    override fun notifyWebSubscribeHandler(event: String?, params: String?, webViewIds: IntArray?) {
        val rawMessage = "notifyWebSubscribeHandler(%s, %s, %s)"
        val message = String.format(rawMessage, webViewIds?.contentToString(), event, params)
        FinAppTrace.d(TAG, message)

        pageManager.notifyWebSubscribeHandler(event, params, webViewIds)
    }

    /**
     * Needs appService assigned, otherwise the lateinit access throws.
     */
    override fun notifyServiceLoadPackageJs(packages: MutableList<Package>) {
        appService.loadPackageJs(packages)
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
        callback: ICallback?
    ) {
        // Results go to the API manager, then the web API manager, then the page manager; nothing
        // happens before initialization.
        invokeIfInitialized({
            apisManager.onActivityResult(requestCode, resultCode, data)
            webApisManager.onActivityResult(requestCode, resultCode, data)

            pageManager.onActivityResult(requestCode, resultCode, data)
        })
    }

    /**
     * Only the two API managers receive new intents, and only once initialized.
     */
    override fun onNewIntent(intent: Intent) {
        invokeIfInitialized({
            apisManager.onNewIntent(intent)
            webApisManager.onNewIntent(intent)
        })
    }

    override fun onApplyUpdate() {
        restartApplet()
    }

    /**
     * Sends, for example, {"isConnected":true,"networkType":"wifi"} to the current web view.
     */
    override fun onNetworkStatusChange(isConnected: Boolean, networkType: String) {
        invokeIfInitialized({
            val status = JsonObject()
            status.addProperty("isConnected", isConnected)
            status.addProperty("networkType", networkType)
            appService.subscribeHandler("onNetworkStatusChange", status.toString(), pageManager.getCurrentWebViewId())
        })
    }

    /**
     * The foreground event is sent only when initialized. The open time is stamped even if not
     * initialized, but only when the stored value is 0, so the first foreground after a reset sets
     * it.
     */
    private fun notifyEnterForeground(result: String) {
        invokeIfInitialized({
            appService.subscribeHandler("onAppEnterForeground", result, pageManager.getCurrentWebViewId())
        })
        if (FinAppDataSource.getAppOpenTime() == 0L) {
            val openTime = System.currentTimeMillis()
            FinAppDataSource.setAppOpenTime(openTime)
        }
    }

    override fun onStarted() {
        // In FailureState no foreground event is sent, but the state still gets onStart.
        if (finAppletStateManager.getState() !is FailureState) {
            notifyEnterForeground("{}")
        }
        finAppletStateManager.getState().onStart()
    }

    override fun onPageEvent(event: String?, params: String?, callback: ICallback?) {
        activity.finAppletContainer.onPageEvent2(event, params, callback)
    }

    /**
     * Moves the task to the back, then after 500 ms on the main handler asks the server to restart
     * with FinAppInfo serialized by gSon. finAppInfo is read when the delayed runnable runs, and a
     * RemoteException is printed.
     */
    private fun restartApplet() {
        activity.invokeAidlServerApi("restartApplet") {
            activity.moveTaskToBack(true)
            // Ask for the restart once the task has moved to the back
            MainHandlerHolder.getMainHandler().postDelayed(Runnable {
                try {
                    it.restartApplet(gSon.toJson(finAppInfo))
                } catch (e: RemoteException) {
                    e.printStackTrace()
                }
            }, 500)
            null
        }
    }

    private fun notifyEnterBackground() {
        invokeIfInitialized({
            // The background event always carries the fixed params {"mode":"hang"}.
            appService.subscribeHandler("onAppEnterBackground", "{\"mode\":\"hang\"}", pageManager.getCurrentWebViewId())
        })
    }

    /**
     * Reuses the single observer; initialize runs at most once per loader, which keeps it from
     * being added repeatedly.
     */
    private fun registerLifecycle() {
        if (lifecycleObserver == null) {
            lifecycleObserver = AppletLifecycleListener()
        }
        activity.lifecycleRegistry.addObserver(lifecycleObserver!!)
    }

    /**
     * The field keeps its observer after removal.
     */
    private fun unregisterLifecycle() {
        if (lifecycleObserver != null) {
            activity.lifecycleRegistry.removeObserver(lifecycleObserver!!)
        }
    }

    override fun invokeJavascript(
        serviceId: String?,
        event: String?,
        webViewId: Int,
        resultCallback: ValueCallback<String>?
    ) {
        // The JavaScript call is wrapped as an action and runs only once initialized.
        invokeIfInitialized(InvokeJavascriptAction(serviceId, event, webViewId, resultCallback))
    }

    private fun updateLoadingState() {
        // Clearing the loading flag is the only change; onServiceReady and onServiceStart share
        // this step.
        finAppletStateManager.setLoading(false)
    }

    /**
     * Reports against the current appId, per package when packageName is non-null; with dispatch
     * set, the event is also recorded by the state manager.
     */
    override fun onFinAppletEvent(
        eventName: String,
        packageName: String?,
        errorCode: Long,
        dispatch: Boolean
    ) {
        if (packageName == null) {
            finAppletEventManager.reportEvent(finAppInfo.appId, eventName, errorCode)
        } else {
            finAppletEventManager.reportEventForPackage(finAppInfo.appId, packageName, eventName, errorCode)
        }

        if (dispatch) {
            finAppletStateManager.recordEvent(eventName)
        }
    }

    /**
     * Runs action with this loader as receiver when appService is assigned; otherwise runs
     * fallback, and a null fallback means nothing happens.
     */
    override fun invokeIfInitialized(
        action: ContainerController.() -> Unit,
        fallback: (() -> Unit)?
    ) {
        if (isServiceInitialized) {
            action(this)
        } else {
            fallback?.invoke()
        }
    }

    companion object {
        private const val TAG = "FinAppletLoader"
    }
}
