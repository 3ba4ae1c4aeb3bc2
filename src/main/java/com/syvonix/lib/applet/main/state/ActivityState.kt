/*
 * Gives each state of an applet activity empty lifecycle hooks to override and a wide set of
 * getters that walk from the activity to its container, the container's loader and the loader's
 * state manager. Every getter reads through activity.finAppletContainer on each call and caches
 * nothing, so a state sees whatever the activity holds at that moment. Many getters are aliases:
 * several names return the same loader, state manager, page dispatcher, loading page or app info,
 * so states written against different names share one object.
 */
package com.syvonix.lib.applet.main.state

import android.view.ViewGroup
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.main.AppletContainerDispatcher
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.FinAppletContainer
import com.syvonix.lib.applet.main.launch.ContainerController
import com.syvonix.lib.applet.modules.appletloadinglayout.IFinAppletLoadingPage
import com.syvonix.lib.applet.page.view.NavigationBar
import com.syvonix.lib.applet.service.AppService
import com.google.gson.Gson

/**
 * One state of an applet activity (launching, loading the service, showing pages, failed, ...).
 * The lifecycle hooks do nothing here; the accessors reach the parts of the activity's container
 * that the states work on.
 */
abstract class ActivityState(val activity: FinAppHomeActivity) {

    /**
     * StateManagerImpl.switchTo calls this on the state it makes current, after stopping the one
     * before.
     */
    open fun onEnter() {}

    open fun start() {}

    open fun onLoad() {}

    /**
     * StateManagerImpl calls this right after switching to a ServiceLoadingState or a
     * NotFoundState, so it runs after onEnter.
     */
    open fun onStart() {}

    open fun onResume() {}

    open fun onPause() {}

    /**
     * switchTo calls this on the outgoing state only when a different instance replaces it.
     */
    open fun onStop() {}

    open fun onDestroy() {}

    val finAppletContainer: FinAppletContainer
        get() = activity.finAppletContainer

    val finAppInfo: FinAppInfo
        get() = finAppletContainer.finAppInfo

    /**
     * Open, unlike finAppInfo: a state may override it, and appInfo() follows that override while
     * finAppInfo stays the container's.
     */
    open val appInfo: FinAppInfo
        get() = finAppInfo

    fun appInfo(): FinAppInfo = appInfo

    val finAppConfig: FinAppConfig
        get() = finAppletContainer.finAppConfig

    val finStoreConfig: FinStoreConfig
        get() = finAppInfo.finStoreConfig

    /**
     * Also open; loader, stateMachine and serviceWebView all go through this getter, so overriding
     * it redirects them too.
     */
    open val containerController: ContainerController
        get() = finAppletContainer.finAppletLoader

    /** The loader, under the names the launch states call it by. */
    val loader: ContainerController
        get() = containerController

    val stateMachine: StateManager
        get() = containerController.finAppletStateManager

    val appletState: StateManager
        get() = stateMachine

    val eventRecorder: StateManager
        get() = stateMachine

    fun pageReporter(): StateManager = stateMachine

    val serviceWebView: AppService
        get() = containerController.appService

    fun appService(): AppService = serviceWebView

    val appConfigManager: AppConfig
        get() = finAppletContainer.appConfig

    fun appConfig(): AppConfig = appConfigManager

    val appContainer: FinAppletContainer
        get() = finAppletContainer

    fun appHost(): FinAppletContainer = finAppletContainer

    val pageManager: AppletContainerDispatcher
        get() = finAppletContainer.pageManager

    val containerDispatcher: AppletContainerDispatcher?
        get() = finAppletContainer.pageManager

    val homeNavigator: AppletContainerDispatcher
        get() = pageManager

    fun appletContainer(): AppletContainerDispatcher? = finAppletContainer.pageManager

    val navigationBar: NavigationBar
        get() = finAppletContainer.navigationBar

    fun toolbar(): NavigationBar = navigationBar

    val appletLayout: ViewGroup
        get() = finAppletContainer.appletLayoutView

    val appletLoadingView: IFinAppletLoadingPage
        get() = finAppletContainer.loadingPage

    val pageLayout: IFinAppletLoadingPage
        get() = appletLoadingView

    fun loadingPage(): IFinAppletLoadingPage = appletLoadingView

    val gson: Gson
        get() = GSON

    /** Restarts the applet with the given info through the main process. */
    fun restartApplet(finAppInfo: FinAppInfo) {
        // The container takes the new info before the loader is told to apply the update, so
        // onApplyUpdate runs with it already stored.
        finAppletContainer.updateAppInfo(finAppInfo)
        containerController.onApplyUpdate()
    }

    companion object {
        /**
         * One Gson in the companion serves every state.
         */
        private val GSON = Gson()
    }
}
