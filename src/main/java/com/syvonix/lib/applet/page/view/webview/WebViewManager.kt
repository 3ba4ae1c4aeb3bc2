/*
 * Keeps a pool of three ready FinPageWebView instances for the home activity so a page can take a
 * WebView without waiting for it to be created. acquireWebView tops the pool up and then hands out
 * the oldest entry. Each view preloads the view HTML from the mini app source directory, but only
 * after enablePreLoad has been called and the package load state reports subpackages loaded.
 * enablePreLoad also retries preloading for every view already pooled.
 */
package com.syvonix.lib.applet.page.view.webview

import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.utils.CacheDirUtils
import java.io.File

class WebViewManager(private val activity: FinAppHomeActivity) {

    /**
     * The list is used first in, first out: new views are appended and acquireWebView removes
     * index 0.
     */
    private val finPageWebViews by lazy { mutableListOf<FinPageWebView>() }
    private var preLoadEnabled = false

    init {
        fillPool()
    }

    fun enablePreLoad() {
        FinAppTrace.d("WebViewManager", "preLoadViewHtmlWhenSubPackagesLoad")
        preLoadEnabled = true
        finPageWebViews.forEach {
            preLoadViewHtml(it)
        }
    }

    fun acquireWebView(): FinPageWebView {
        // Filling first guarantees at least one view, so removeAt(0) cannot fail; afterwards the
        // pool holds two until the next acquire.
        fillPool()
        val finPageWebView = finPageWebViews.removeAt(0)
        FinAppTrace.d("WebViewManager", "removeFinPageWebView isViewHtmlPreLoadedWhenSubPackagesLoad : ${finPageWebView.isViewHtmlPreLoaded()}")
        return finPageWebView
    }

    private fun fillPool() {
        // With two pooled views, lack is 1 and one view is created; a pool already at three or
        // more creates none.
        val lack = 3 - finPageWebViews.size
        if (lack > 0) {
            for (i in 0 until lack) {
                val finPageWebView = createWebView()
                finPageWebViews.add(finPageWebView)
            }
        }
    }

    private fun createWebView(): FinPageWebView {
        val finPageWebView = FinPageWebView(activity)
        //加载html缓存
        preLoadViewHtml(finPageWebView)
        return finPageWebView
    }

    private fun preLoadViewHtml(finPageWebView: FinPageWebView) {
        if (!preLoadEnabled) {
            FinAppTrace.d("WebViewManager", "preLoadViewHtml canPreLoadViewHtmlWhenSubPackagesLoad : $preLoadEnabled")
            return
        }
        // Views created while subpackages are still loading get no preloaded HTML until
        // enablePreLoad runs again.
        val isSubpackagesLoad = FinAppDataSource.AppletConfigStore.getPackageLoadState().isSubpackagesLoaded()
        if (!isSubpackagesLoad) {
            FinAppTrace.d("WebViewManager", "preLoadViewHtml isSubpackagesLoad : $isSubpackagesLoad")
            return
        }
        finPageWebView.preLoadViewHtml(getViewHtmlFile())
    }

    private fun getViewHtmlFile(): File {
        val appInfo = FinAppDataSource.AppletConfigStore.getAppInfo()
        // The directory is keyed by the store name, framework version and app id of the current
        // app info.
        return CacheDirUtils.getMiniAppSourceDir(
                activity,
                appInfo.finStoreConfig.storeName,
                appInfo.frameworkVersion,
                appInfo.appId
        )
    }

}
