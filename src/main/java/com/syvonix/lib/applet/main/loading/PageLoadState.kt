/*
 * Opens the applet's start page once the page-loading state is entered. It first hides the
 * toolbar, the loading layout and the failure layout, then takes either the hot-start or the
 * cold-start path depending on isHotStart. Both paths turn the start params' page URL, query
 * string and referrer info into a JSON launch object. When a page path is present, they also
 * dispatch an "appLaunch" or "reLaunch" event through appHost. A deep copy of the start params is
 * kept in FinAppDataSource, and later hot starts compare against it to decide whether relaunching
 * can be skipped.
 */
package com.syvonix.lib.applet.main.loading

import android.view.View
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.util.extension.isNullOrEmpty
import com.google.gson.JsonElement
import com.google.gson.JsonObject

class PageLoadState(
        activity: FinAppHomeActivity,
        private val isHotStart: Boolean
) : BasePageState(activity) {

    companion object {}

    override fun onEnter() {
        super.onEnter()
        loadStartPage()
    }

    private fun loadStartPage() {
        hideToolbar()
        hideLoadingLayout()
        hideFailureLayout()

        val startParams = appInfo().startParams
        if (isHotStart) {
            startHotLoad(startParams)
        } else {
            loadFromStartParams(startParams)
        }
    }

    /**
     * Decision order: with no current page, always relaunch. With null params, or a blank path,
     * blank query and empty referrer, only report the hot start. With params equal to the stored
     * ones, and either a blank path or the same page path, report instead of relaunching. In every
     * other case, relaunch through block.
     */
    private fun startHotLoad(startParams: FinAppInfo.StartParams?) {
        val pagePath = startParams?.pageURL
        val pageQuery = startParams?.launchParams
        val referrerInfo = startParams?.referrerInfo
        val block:() -> Unit = {
            FinAppDataSource.setStartParams(startParams?.deepCopy())

            val params = buildLaunchParams(pagePath, pageQuery, referrerInfo, true)
            if (params.entrySet().size > 0) {
                appService().notifyServiceSubscribeHandler("onServiceReadyDone", params.toString(), 0)
            }
        }

        val applet = appHost().currentContainer()
        val pageCore = applet?.currentPage()
        if (pageCore == null) {
            block()
            return
        }
        if (startParams == null) {
            reportHotStart(null)
            return
        }
        if ((pagePath.isNullOrBlank() && pageQuery.isNullOrBlank() && referrerInfo.isNullOrEmpty())) {
            reportHotStart(null)
            return
        }
        // Unchanged start params that point at the current page need no relaunch
        if (startParams == FinAppDataSource.getStartParams()) {
            FinAppTrace.d("PageLoadState", "startParams have not changed!")
            if (pagePath.isNullOrBlank()) {
                FinAppTrace.d("PageLoadState", "startParams have not changed and page paths are null or blank!")
                reportHotStart(pagePath)
                return
            } else if (pageCore.pagePath?.removeSuffix(".html") == pagePath.removeSuffix(".html")){
                FinAppTrace.d("PageLoadState", "startParams have not changed and page paths are same!")
                reportHotStart(pagePath)
                return
            }
        }
        block()
    }

    private fun hideFailureLayout() {
        loadingPage().failureLayout.visibility = View.GONE
    }

    private fun hideLoadingLayout() {
        loadingPage().loadingLayout.visibility = View.GONE
    }

    private fun hideToolbar() {
        toolbar().visibility = View.GONE
    }

    private fun attachToContainer() {
        appletContainer()?.attach(appService())
    }

    /**
     * Cold start: the stored start params are replaced (or cleared) before launching. With null
     * params the container is attached directly, and the service launches with null, because
     * buildLaunchParams would otherwise do the attaching.
     */
    private fun loadFromStartParams(startParams: FinAppInfo.StartParams?) {
        if (startParams == null) {
            FinAppDataSource.setStartParams(null)
        } else {
            FinAppDataSource.setStartParams(startParams.deepCopy())
        }
        val pagePath = startParams?.pageURL
        val pageQuery = startParams?.launchParams
        val referrerInfo = startParams?.referrerInfo
        val params = if (startParams == null) {
            attachToContainer()
            null
        } else {
            buildLaunchParams(pagePath, pageQuery, referrerInfo, false)
        }
        appService().launch(params?.toString(), false)
    }

    /**
     * A blank path only attaches the container. Otherwise the path is normalised, the page is
     * opened with a "reLaunch" or "appLaunch" event, and the back-to-home flag is set. Query and
     * referrer are then added if present.
     */
    private fun buildLaunchParams(
            pagePath: String?, pageQuery: String?, referrerInfo: JsonElement?, reLaunch: Boolean): JsonObject {
        val params = JsonObject()
        if (pagePath.isNullOrBlank()) {
            attachToContainer()
        } else {
            // Normalize to a relative path ending in ".html"
            var url = pagePath
            if (url.startsWith("/")) {
                url = url.substring(1)
            }
            url = if (!url.endsWith(".html")) {
                "$url.html"
            } else {
                url
            }
            params.addProperty("path", url.removeSuffix(".html"))
            val urlParams = JsonObject()
            urlParams.addProperty("url", url)
            if (reLaunch) {
                openPage("reLaunch", urlParams.toString(), null)
            } else {
                openPage("appLaunch", urlParams.toString(), null)
            }
            // The back-to-home button is shown only when the normalised URL is not a root path.
            appConfig().showBackToHomePage = !appConfig().isRootPath(url)
        }
        if (!pageQuery.isNullOrBlank()) {
            // Splits on "&" and keeps only pairs with text on both sides of the first "=".
            // Example: "a=1&b=&=c&d&x=y=z" yields a="1" and x="y=z". For a repeated key, the later
            // value replaces the earlier one in the JsonObject.
            val splits = pageQuery.split("&".toRegex())
            val queryParams = JsonObject()
            splits.forEach {
                val index = it.indexOf("=")
                if (index <= 0 || index >= (it.length - 1)) {
                    return@forEach
                }
                queryParams.addProperty(it.substring(0, index), it.substring(index + 1))
            }
            params.add("query", queryParams)
        }
        if (referrerInfo != null) {
            params.add("referrerInfo", referrerInfo)
        }
        return params
    }

    /**
     * Clears the container's loading flag. It then reports "hot_start" with the path (empty when
     * null), or reports the current page core's error instead if one is set.
     */
    private fun reportHotStart(pagePath: String?) {
        appletContainer()?.setLoading(false)
        val applet = appHost().currentContainer()
        val pageCore = applet?.currentPage()?.currentPageCore
        val error = pageCore?.error
        if (error == null) {
            pageReporter().report("hot_start", pagePath ?: "")
        } else {
            pageReporter().reportError(pageCore, error)
        }
    }

    /**
     * The path argument is used as the event name passed to appHost.dispatchEvent, for example
     * "appLaunch" or "reLaunch".
     */
    private fun openPage(path: String?, query: String?, cb: ICallback?) {
        appHost().dispatchEvent(path, query, cb)
    }

}
