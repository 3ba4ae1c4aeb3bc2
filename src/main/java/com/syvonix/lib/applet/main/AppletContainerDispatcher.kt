package com.syvonix.lib.applet.main

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.widget.FrameLayout
import com.syvonix.lib.applet.api.ApiInvoker
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.loading.PageLoadState
import com.syvonix.lib.applet.media.video.server.PlayerWindowManager
import com.syvonix.lib.applet.page.PageChangeListener
import com.syvonix.lib.applet.page.PageView
import com.syvonix.lib.applet.service.AppService
import com.syvonix.lib.applet.util.swipeback.SwipeBackLayout
import com.syvonix.uniplugins_mopsdk.R
import org.json.JSONObject

/**
 * The applet's pages: a stack of [PageView]s in the pages layout, the top one shown. It carries
 * out the routes (appLaunch, navigateTo, redirectTo, reLaunch, switchTab, navigateBack) and passes
 * events from the service and the main process to the pages.
 */
class AppletContainerDispatcher(private val activity: FinAppHomeActivity) : PageView.TopPageChecker {

    private val pages = mutableListOf<PageView>()
    private var apiInvoker: ApiInvoker? = null
    private var appService: AppService? = null

    /** Whether the applet is in front (set again on a hot start). */
    var isActive: Boolean = true

    private val container: FinAppletContainer
        get() = activity.finAppletContainer

    private val pagesLayout: FrameLayout?
        get() = activity.findViewById(R.id.fin_applet_pages_layout)

    /** The service and web API manager the pages are built with. */
    fun setup(apiInvoker: ApiInvoker, appService: AppService) {
        this.apiInvoker = apiInvoker
        this.appService = appService
        pagesLayout?.addOnLayoutChangeListener(PageChangeListener(activity))
    }

    override fun isPageOnTop(pageView: PageView): Boolean = pages.lastOrNull() === pageView

    fun currentPage(): PageView? = pages.lastOrNull()

    fun currentContainer(): AppletContainerDispatcher = this

    fun getPageContainer(): PageView? = currentPage()

    fun getSwipeBackLayout(): SwipeBackLayout? = currentPage()

    fun getPage(webViewId: Int): PageView? = pages.lastOrNull { it.hasPageById(webViewId) }

    fun getCurrentWebViewId(): Int = currentPage()?.webViewId ?: 0

    /** The navigation bar's capsule buttons while the applet loads. */
    fun switchPage(moreVisible: Boolean, closeVisible: Boolean) {
        container.navigationBar?.setCapsuleButtonsVisible(moreVisible, closeVisible)
    }

    fun setHomeVisible(visible: Boolean) {
        pagesLayout?.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    fun hideHome() = setHomeVisible(false)

    /** The service is up: the start page is loaded. */
    fun onServiceReady() {
        val state = PageLoadState(activity, false)
        container.finAppletLoader.finAppletStateManager.switchTo(state)
    }

    /** Opens the entry page when no page is open yet. */
    fun attach(appService: AppService) {
        this.appService = appService
        if (pages.isEmpty()) {
            appLaunch(container.appConfig.rootPath)
        }
    }

    fun setLoading(loading: Boolean) {
        container.finAppletLoader.finAppletStateManager.setLoading(loading)
    }

    /** Carries out a route event; params is {"url": ...} or, for navigateBack, {"delta": n}. */
    fun dispatch(event: String?, params: String?, callback: ICallback?) {
        FinAppTrace.d(TAG, "dispatch $event $params")
        val json = try {
            JSONObject(params ?: "{}")
        } catch (e: Exception) {
            JSONObject()
        }
        val url = json.optString("url").removePrefix("/")
        val done = when (event) {
            "appLaunch" -> appLaunch(url)
            "navigateTo" -> navigateTo(url)
            "redirectTo" -> redirectTo(url)
            "reLaunch" -> reLaunch(url)
            "switchTab" -> switchTab(url)
            "navigateBack" -> navigateBack(json.optInt("delta", 1))
            else -> false
        }
        if (done) {
            callback?.onSuccess(null)
        } else {
            callback?.onFail()
        }
    }

    private fun appLaunch(url: String): Boolean {
        if (url.isBlank()) {
            return false
        }
        val page = pages.firstOrNull() ?: push(url)
        page.onAppLaunch(url)
        return true
    }

    private fun navigateTo(url: String): Boolean {
        if (url.isBlank() || pages.size >= MAX_PAGES) {
            return false
        }
        // A playing video of the page left behind may go on in the picture-in-picture view.
        currentPage()?.currentPageCore?.enterPictureInPicture("push")
        push(url).onNavigateTo(url)
        return true
    }

    /** The top page is replaced by a page of url (a page shows only the path it was built with). */
    private fun redirectTo(url: String): Boolean {
        currentPage() ?: return false
        if (url.isBlank()) {
            return false
        }
        popTo(pages.size - 1)
        push(url).onRedirectTo(url)
        return true
    }

    /** Every page is closed and one page of url is left (built for url, as redirectTo builds one). */
    private fun reLaunch(url: String): Boolean {
        if (url.isBlank()) {
            return false
        }
        popTo(0)
        push(url).onReLaunch2(url)
        return true
    }

    private fun switchTab(url: String): Boolean {
        if (url.isBlank()) {
            return false
        }
        popTo(1)
        val page = pages.firstOrNull() ?: push(url)
        page.switchTab(url)
        return true
    }

    private fun navigateBack(delta: Int): Boolean {
        if (pages.size <= 1) {
            return false
        }
        // The picture-in-picture view gives way to the page shown again, or to a video of the
        // page closed now.
        PlayerWindowManager.getPlayerWindow(activity).hidePip()
        currentPage()?.currentPageCore?.enterPictureInPicture("pop")
        popTo(maxOf(1, pages.size - maxOf(1, delta)))
        currentPage()?.navigateBack()
        return true
    }

    /**
     * Back: a fullscreen video leaves fullscreen, else the page handles it, then the previous page
     * is shown, else the applet closes.
     */
    fun onBackPressed() {
        val page = currentPage()
        if (page != null && (page.consumePageContainerShown() || page.handleBackPress())) {
            return
        }
        if (!navigateBack(1)) {
            container.closeApplet()
        }
    }

    fun canGoBack(): Boolean = pages.size > 1

    private fun push(url: String): PageView {
        val page = PageView(
            activity,
            url,
            container.finAppConfig,
            container.appConfig,
            apiInvoker,
            appService,
            container.finAppletLoader,
            this
        )
        pages.add(page)
        pagesLayout?.addView(page, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        return page
    }

    private fun popTo(count: Int) {
        while (pages.size > count) {
            val page = pages.removeAt(pages.size - 1)
            pagesLayout?.removeView(page)
        }
    }

    fun notifyPageSubscribeHandler(event: String?, params: String?, webViewIds: IntArray?) {
        pages.forEach { it.subscribeOnPages(event, params, webViewIds) }
    }

    fun notifyWebSubscribeHandler(event: String?, params: String?, webViewIds: IntArray?) {
        pages.forEach { it.webSubscribeToPages(event, params, webViewIds) }
    }

    /** A main-process call on the <web-view> of the page holding webViewId (else the top page). */
    fun webSubscribeCallback(event: String?, params: String?, webViewId: Int, callback: ValueCallback<String>?) {
        (getPage(webViewId) ?: currentPage())?.webSubscribeCallback(event, params, webViewId, callback)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        pages.forEach { it.onActivityResult(requestCode, resultCode, data) }
    }

    fun onDestroy() {
        popTo(0)
    }

    companion object {
        private const val TAG = "AppletContainer"
        private const val MAX_PAGES = 10
    }
}
