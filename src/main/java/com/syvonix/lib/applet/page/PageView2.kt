/*
 * Stacks the page's layers in one frame. From bottom to top they are the pull-to-refresh layout
 * (page web view plus scrolling covers), fixed covers, the WebRTC layer, the <web-view> layout,
 * the keyboard accessory bar, the spinner, the toast and the error view. IBridge calls from the
 * page script either get handled by native components (covers, accessories, video players, the
 * <web-view>) and answered through invokeCallbackHandler, or get relayed to PageCallback and to
 * the service. Load state moves from injectPageHtml through PageLoadListener and publish, which
 * ends the spinner on the first custom_event_DOMContentLoaded.
 */
package com.syvonix.lib.applet.page

import android.graphics.Rect
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.syvonix.lib.applet.api.ApiInvoker
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOkString
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.cover.CoverLayout
import com.syvonix.lib.applet.cover.CoversManager
import com.syvonix.lib.applet.interfaces.IBridge
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.interfaces.OnEventListener
import com.syvonix.lib.applet.keyboardaccessory.AccessoryLayout
import com.syvonix.lib.applet.keyboardaccessory.KeyboardAccessoryManager
import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.error.NotFoundState
import com.syvonix.lib.applet.media.video.VideoPlayerComponent
import com.syvonix.lib.applet.media.video.server.PlayerWindowManager
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.model.PlayerOptions
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.page.view.ErrorView
import com.syvonix.lib.applet.page.view.refresh.DefaultRefreshHeader
import com.syvonix.lib.applet.page.view.refresh.RefreshLayout
import com.syvonix.lib.applet.page.view.webview.BaseWebChromeClient
import com.syvonix.lib.applet.page.view.webview.FinAppWebViewClient
import com.syvonix.lib.applet.page.view.webview.FinPageWebView
import com.syvonix.lib.applet.page.view.webview.FinUIWebViewClient
import com.syvonix.lib.applet.page.view.webview.HtmlWebLayout
import com.syvonix.lib.applet.pagecore.IPageView
import com.syvonix.lib.applet.service.AppService
import com.syvonix.lib.applet.widget.ToastView
import com.syvonix.uniplugins_mopsdk.R
import org.json.JSONException
import org.json.JSONObject
import java.io.File

/** The same page core under the name some callers use. */
typealias PageCore = PageView2

/**
 * One page of an applet: its page web view (under pull-down refresh), the covers over it, its
 * <web-view> component (HtmlWebLayout), toast, loading, error view and keyboard accessories.
 *
 * The page web view loads the page's file (pagePath, ".html" added when missing, under the
 * applet's source directory). Its script reaches this page through the JS bridge:
 * - invokeHandler: cover views, keyboard accessories, insertHTMLWebView / updateHTMLWebView /
 *   removeHTMLWebView, enablePullDownRefresh / disablePullDownRefresh; answers go back as
 *   FinChatJSBridge.invokeCallbackHandler(callbackId, result);
 * - publishHandler: forwarded to the service as subscribeHandler(event, params, webViewId);
 *   "custom_event_DOMContentLoaded" marks the page loaded.
 * The service is told a page is shown by "DOMContentLoaded" (and "onAppRoute" on reset) with
 * {"openType", "path", "query", "webviewId"}; service events reach the page as
 * FinChatJSBridge.subscribeHandler(event, params, webViewId).
 */
class PageView2(
    private val activity: FinAppHomeActivity,
    private val appConfig: AppConfig,
    @Suppress("UNUSED_PARAMETER") appService: AppService?,
    private val apiInvoker: ApiInvoker,
    private val pageView: PageView,
    private val pagePath: String,
    private val eventListener: OnEventListener,
    private val pageCallback: PageCallback,
    webLayoutCallback: HtmlWebLayout.WebLayoutCallback
) : FrameLayout(activity), IBridge, IPageView {

    /**
     * What the page tells the PageView that holds it. onInvoke gets the page's publishes and
     * onPublish its invokes.
     */
    interface PageCallback {
        /**
         * Called by publish, with the view ids the script sent.
         */
        fun onInvoke(page: PageView2, event: String?, params: String?, viewIds: String?)

        /**
         * Called at the end of invoke for every event, after any native handling, with its
         * callback id.
         */
        fun onPublish(page: PageView2, event: String?, params: String?, callbackIds: String?)

        fun isTopPage(): Boolean
    }

    val path: String
        get() = pagePath

    /**
     * Taken from the shared web view manager, so it may already have a parent; init detaches it
     * before adding it here.
     */
    val pageWebView: FinPageWebView = FinAppDataSource.webViewManager.acquireWebView()

    @JvmField
    val finRefreshLayout: RefreshLayout = RefreshLayout(activity)

    val htmlWebLayout: HtmlWebLayout

    val toastView: ToastView = ToastView(activity)

    val errorView: ErrorView = ErrorView(activity)

    /** The page's load error, if its file is missing or its main frame failed. */
    var error: Error? = null
        private set

    /**
     * Set by loadContent and sent in the route params, where null becomes an empty string.
     */
    var openType: String? = null

    /** A preloaded (hidden) tab page tells the service nothing until it is shown. */
    var preload: Boolean = false

    /**
     * Lies inside the refresh content over the web view and is scrolled to the web view's y
     * offset.
     */
    private val scrollCoversLayout = CoverLayout(activity)

    /**
     * Lies outside the refresh layout, so its covers stay put while the page scrolls; the video
     * players also use it.
     */
    private val fixedCoversLayout = CoverLayout(activity)

    /**
     * Shown and hidden only through showWebRTCLayout and hideWebRTCLayout, and also handed to
     * CoversManager as an extra layer.
     */
    private val webRTCLayout = FrameLayout(activity)

    private val keyboardAccessoryLayout = AccessoryLayout(activity)

    private val loadingView = ProgressBar(activity)

    private val coversManager: CoversManager

    private val keyboardAccessoryManager: KeyboardAccessoryManager

    private val serviceBridge: ServiceBridge

    /**
     * One-shot callbacks keyed by event name; binding the same event again replaces the earlier
     * callback.
     */
    private val nativeCallbacks = HashMap<String, ICallback>()

    /** The native <video> players of this page, laid over it with the fixed covers. */
    private val videoPlayerComponent = VideoPlayerComponent(activity, pageWebView.getViewId(), this, fixedCoversLayout)

    init {
        pageWebView.tag = pagePath
        // The web view's JS bridge calls land in this page's IBridge methods.
        pageWebView.getPageWebViewBridge().setTarget(this)
        pageWebView.setSwipeListener(pageView)
        pageWebView.setWebChromeClient(BaseWebChromeClient(activity))
        // Load start and main-frame errors reach PageLoadListener.
        pageWebView.setWebViewClient(FinAppWebViewClient(appConfig, PageLoadListener()))
        // Covers that scroll with the page follow the web view's scroll position.
        pageWebView.setOnScrollListener { _, y, _, _ -> scrollCoversLayout.scrollTo(0, y) }
        (pageWebView.parent as? ViewGroup)?.removeView(pageWebView)

        val matchParent = ViewGroup.LayoutParams.MATCH_PARENT
        // The web view and the scroll covers share one frame, so a pull-down moves them together.
        val content = FrameLayout(activity)
        content.addView(pageWebView, LayoutParams(matchParent, matchParent))
        content.addView(scrollCoversLayout, LayoutParams(matchParent, matchParent))
        finRefreshLayout.addView(content, LayoutParams(matchParent, matchParent))
        finRefreshLayout.setHeader(DefaultRefreshHeader(activity))
        finRefreshLayout.target = pageWebView
        // Off until updatePullDownEnabled is called.
        finRefreshLayout.isEnabled = false
        finRefreshLayout.onRefreshListener = {
            eventListener.notifyServiceSubscribeHandler("onPullDownRefresh", "{}", pageWebView.getViewId())
        }
        // Views added later draw above earlier ones, so the order of these addView calls is the
        // z-order of the layers.
        addView(finRefreshLayout, LayoutParams(matchParent, matchParent))
        addView(fixedCoversLayout, LayoutParams(matchParent, matchParent))
        addView(webRTCLayout, LayoutParams(matchParent, matchParent))

        htmlWebLayout = HtmlWebLayout(activity, appConfig, apiInvoker, pageWebView, webLayoutCallback)
        // Hidden at first; removeHTMLWebView hides it again, and back handling and script calls
        // reach it only while it is visible.
        htmlWebLayout.visibility = View.GONE
        addView(htmlWebLayout, LayoutParams(matchParent, matchParent))

        keyboardAccessoryLayout.visibility = View.GONE
        // Anchored at the bottom of the page with its content's height.
        addView(keyboardAccessoryLayout, LayoutParams(matchParent, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))

        loadingView.visibility = View.GONE
        addView(loadingView, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        addView(toastView, LayoutParams(matchParent, matchParent))

        errorView.visibility = View.GONE
        errorView.callback = object : ErrorView.ErrorCallback {
            override fun onRetry() {
                // A retry clears the stored error and loads the page file again from the start.
                errorView.visibility = View.GONE
                error = null
                injectPageHtml()
            }
        }
        addView(errorView, LayoutParams(matchParent, matchParent))

        // Built after all layers exist, since they receive the layouts created above.
        coversManager = CoversManager(this, scrollCoversLayout, fixedCoversLayout, listOf(webRTCLayout))
        keyboardAccessoryManager = KeyboardAccessoryManager(this, keyboardAccessoryLayout)
        serviceBridge = ServiceBridge(appConfig, this, eventListener)
    }

    override fun getAppConfig(): AppConfig = appConfig

    /**
     * Loads the page for openType; a page already loaded is only told it is shown again.
     */
    fun loadContent(openType: String?) {
        this.openType = openType
        // A web view without a URL gets the page file loaded; one that has a URL only resends
        // DOMContentLoaded with the new openType.
        if (pageWebView.url.isNullOrEmpty()) {
            injectPageHtml()
        } else {
            onDomContentLoaded()
        }
    }

    /**
     * Loads the page's file into the page web view; a missing file shows the not-found state.
     */
    fun injectPageHtml() {
        // For a pagePath of pages/a/b?id=3 this is pages/a/b.html under the applet source path,
        // and the URL becomes the file URI plus ?id=3.
        val file = File(appConfig.getMiniAppSourcePath(context), pageFilePath())
        if (!file.exists()) {
            FinAppTrace.e(TAG, "page not found: $file")
            val pageError = Error(context.getString(R.string.fin_applet_page_not_found), pagePath)
            error = pageError
            // No load starts: the error is kept in error and NotFoundState shows the not-found
            // screen.
            NotFoundState(activity, this, pageError).onStart()
            return
        }
        // The encoded query is appended as it stands, keeping its escapes.
        val query = Uri.parse(pagePath).encodedQuery
        val url = Uri.fromFile(file).toString() + if (query.isNullOrEmpty()) "" else "?$query"
        FinAppTrace.d(TAG, "view@${pageWebView.getViewId()} load $url")
        // Hidden again by the first custom_event_DOMContentLoaded in publish, or by a main-frame
        // error.
        showLoading()
        pageWebView.loadUrl(url)
    }

    /** Tells the service this page is shown, with its open type. */
    fun onDomContentLoaded() {
        eventListener.notifyServiceSubscribeHandler("DOMContentLoaded", routeParams(), pageWebView.getViewId())
    }

    /** Sends the page's route (path, query, open type) to the service again. */
    fun dispatchAppRouteEvent() {
        eventListener.notifyServiceSubscribeHandler("onAppRoute", routeParams(), pageWebView.getViewId())
    }

    fun showLoading() {
        loadingView.visibility = View.VISIBLE
    }

    fun hideLoading() {
        loadingView.visibility = View.GONE
    }

    fun showToast(isLoading: Boolean, options: String?) {
        toastView.show(isLoading, options)
    }

    fun hideToast() {
        toastView.hide()
    }

    fun updatePullDownEnabled() {
        // The enable and disable events from the page script are only answered ok in invoke; the
        // refresh layout changes only through these two methods.
        finRefreshLayout.isEnabled = true
    }

    fun disablePullDown() {
        finRefreshLayout.isEnabled = false
    }

    fun showWebRTCLayout() {
        webRTCLayout.visibility = View.VISIBLE
    }

    fun hideWebRTCLayout() {
        webRTCLayout.visibility = View.GONE
    }

    /** The page container is the fullscreen video player shown over the page. */
    fun isPageContainerShown(): Boolean = PlayerWindowManager.isFullscreen()

    fun closePageContainer() {
        PlayerWindowManager.exitFullscreen(activity)
    }

    /** Closes the page container if it is shown; true when it was. */
    fun consumePageContainerShown(): Boolean {
        if (!isPageContainerShown()) {
            return false
        }
        // Closing the fullscreen player consumes the back press.
        closePageContainer()
        return true
    }

    /** A back press the page takes itself: the page container, then the web-view's history. */
    fun onBackPressed(): Boolean {
        // The fullscreen player is tried first, then the <web-view> history, but only while it is
        // visible; false leaves the back press to the caller.
        return consumePageContainerShown() || (isHtmlWebLayoutVisible() && htmlWebLayout.goBackIfPossible())
    }

    fun pauseVideoPlayer() {
        // HTML media in the page, and in the <web-view> while visible, is paused by script, then
        // the native players are paused.
        evaluateOnWebViews(PAUSE_MEDIA_SCRIPT)
        videoPlayerComponent.pauseAll()
    }

    fun stopVideoPlayer() {
        // Same path as pause, but the script also rewinds media to the start.
        evaluateOnWebViews(STOP_MEDIA_SCRIPT)
        videoPlayerComponent.stopAll()
    }

    /** The page is left by a route of mode ("push" or "pop"): see VideoPlayerComponent. */
    fun enterPictureInPicture(mode: String) {
        videoPlayerComponent.enterPictureInPicture(mode)
    }

    fun isHtmlWebLayoutVisible(): Boolean = htmlWebLayout.visibility == View.VISIBLE

    fun getHtmlWebViewUrl(): String? = if (isHtmlWebLayoutVisible()) htmlWebLayout.getUrl() else null

    fun getHtmlWebViewUserAgent(): String? = htmlWebLayout.getUserAgent()

    /** The selection of the focused native input, if there is one. */
    fun getSelectedTextRange(): Pair<Int, Int>? {
        val focus = activity.currentFocus as? EditText ?: return null
        // Both indices come from the EditText; equal values mean a caret with no selected text.
        return Pair(focus.selectionStart, focus.selectionEnd)
    }

    fun showInput(params: String?) {
        callSubscribeHandler("updateInput", params)
    }

    fun getKeyboardAccessoryView(coverViewId: String?): FrameLayout? {
        // A null id returns null before the manager is asked.
        return keyboardAccessoryManager.findContentView(coverViewId ?: return null)
    }

    /** The next time the page invokes event, its params answer callback. */
    fun bindNativeCallback(event: String, callback: ICallback) {
        // Invoke consumes the entry, so the callback fires at most once.
        nativeCallbacks[event] = callback
    }

    override fun callSubscribeHandler(event: String?, params: String?) {
        // params is inserted as raw script text, so it must be JSON; for example updateInput with
        // null params becomes subscribeHandler('updateInput',{},viewId).
        pageWebView.loadJavaScript(String.format("javascript:FinChatJSBridge.subscribeHandler('%s',%s,%s)", event, params ?: "{}", pageWebView.getViewId()))
    }

    fun invokeCallbackHandler(callbackId: String?, result: String?) {
        // callbackId and result are also inserted raw, and a null result is sent as {}.
        pageWebView.loadJavaScript(String.format("javascript:FinChatJSBridge.invokeCallbackHandler(%s,%s)", callbackId, result ?: "{}"))
    }

    /** An event for this page's <web-view> content. */
    fun subscribeEvent(event: String?, params: String?) {
        // Unlike callSubscribeHandler, no view id is passed, since the target is the <web-view>
        // content.
        htmlWebLayout.evaluateJavascript(String.format("javascript:FinChatJSBridge.subscribeHandler('%s',%s)", event, params ?: "{}"), null)
    }

    /** A page taken off the stack closes its keyboard accessory windows. */
    override fun onDetachedFromWindow() {
        keyboardAccessoryManager.onDestroy()
        super.onDetachedFromWindow()
    }

    // IBridge: calls from the page's script

    override fun invoke(event: String?, params: String?): String? = null

    override fun invoke(event: String?, params: String?, callbackId: String?) {
        FinAppTrace.d(TAG, "view@${pageWebView.getViewId()} invoke $event $params $callbackId")
        // A callback bound for this event takes this invoke: blank params are parsed as {}, and
        // unparsable JSON calls onFail. The event still goes through the dispatch below.
        nativeCallbacks.remove(event)?.let { callback ->
            try {
                callback.onSuccess(JSONObject(if (params.isNullOrBlank()) "{}" else params))
            } catch (e: JSONException) {
                callback.onFail()
            }
        }
        // Events not listed get no direct answer here; every event, listed or not, reaches
        // onPublish afterwards.
        when (event) {
            "insertImageView" -> coversManager.insertImageView(params, callbackId)
            "insertScrollView" -> coversManager.insertScrollView(params, callbackId)
            "insertTextView" -> coversManager.insertTextView(params, callbackId)
            "updateImageView" -> coversManager.updateImageView(params, callbackId)
            "updateScrollView" -> coversManager.updateScrollView(params, callbackId)
            "updateTextView" -> coversManager.updateTextView(params, callbackId)
            "removeImageView" -> coversManager.removeImageView(params, callbackId)
            "removeScrollView" -> coversManager.removeScrollView(params, callbackId)
            "removeTextView" -> coversManager.removeTextView(params, callbackId)
            "animateCoverView" -> coversManager.animateCoverView(params, callbackId)
            "insertKeyboardAccessory" -> keyboardAccessoryManager.insertAccessory(keyboardHeight(), params, callbackId)
            "updateKeyboardAccessory" -> keyboardAccessoryManager.updateAccessory(params, callbackId)
            "removeKeyboardAccessory" -> keyboardAccessoryManager.removeAccessory(params, callbackId)
            "insertImage" -> serviceBridge.insertImage(callbackId, params)
            "insertHTMLWebView", "updateHTMLWebView" -> {
                val src = optString(params, "src")
                // optString gives null for missing or bad params and an empty string for a missing
                // key, and both fail. Otherwise ok is answered as soon as showHtml is called,
                // before the URL finishes loading.
                if (src.isNullOrEmpty()) {
                    invokeCallbackHandler(callbackId, apiFailString(event))
                } else {
                    htmlWebLayout.showHtml(src, null)
                    invokeCallbackHandler(callbackId, apiOkString(event))
                }
            }
            "removeHTMLWebView" -> {
                htmlWebLayout.visibility = View.GONE
                // Loading a blank page stops the old content from running while hidden.
                htmlWebLayout.webView.loadUrl("about:blank")
                invokeCallbackHandler(callbackId, apiOkString(event))
            }
            "enablePullDownRefresh", "disablePullDownRefresh" -> invokeCallbackHandler(callbackId, apiOkString(event))
            "insertVideoPlayer", "updateVideoPlayer" -> {
                // Unparsable params give null options, which fail like a missing id.
                val options = try {
                    gSon.fromJson(params, PlayerOptions::class.java)
                } catch (e: Exception) {
                    null
                }
                // Gson leaves a missing videoPlayerId null in spite of its type.
                if ((options?.videoPlayerId as String?) == null) {
                    invokeCallbackHandler(callbackId, apiFailString(event))
                } else {
                    // The check above passes only with non-null options, so the two non-null
                    // assertions hold.
                    if (event == "insertVideoPlayer") videoPlayerComponent.insertVideoPlayer(options!!)
                    else videoPlayerComponent.updateVideoPlayer(options!!)
                    invokeCallbackHandler(callbackId, apiOkString(event))
                }
            }
            "removeVideoPlayer" -> {
                // A missing id is passed on as an empty string, and ok is answered either way.
                videoPlayerComponent.removeVideoPlayer(optString(params, "videoPlayerId") ?: "")
                invokeCallbackHandler(callbackId, apiOkString(event))
            }
        }
        // Runs for every event, including ones already answered above.
        pageCallback.onPublish(this, event, params, callbackId)
    }

    override fun callback(callbackId: String?, result: String?) {
        invokeCallbackHandler(callbackId, result)
    }

    override fun publish(event: String?, params: String?, viewIds: String?) {
        FinAppTrace.d(TAG, "view@${pageWebView.getViewId()} publish $event $params")
        // Computed before the flag is set, so only the first custom_event_DOMContentLoaded of this
        // web view counts as a load.
        val firstLoad = event == EVENT_DOM_CONTENT_LOADED && !pageWebView.isDomContentLoaded()
        if (event == EVENT_DOM_CONTENT_LOADED) {
            pageWebView.setDomContentLoaded(true)
            // Every DOMContentLoaded publish hides the spinner, not only the first.
            hideLoading()
        }
        // The page's publishes go to PageCallback.onInvoke and then, unchanged, to the service
        // under this page's view id.
        pageCallback.onInvoke(this, event, params, viewIds)
        eventListener.notifyServiceSubscribeHandler(event, params, pageWebView.getViewId())
        // A preloaded page stays silent here; loadContent sends DOMContentLoaded once the page is
        // shown, since its web view then has a URL.
        if (firstLoad && !preload) {
            onDomContentLoaded()
        }
    }

    override fun webInvoke(event: String?, params: String?, callbackId: String?) {
        // Handed to the api invoker, with this page as the bridge that receives the answer.
        apiInvoker.invokeWebApi(Event(event, params, callbackId), this)
    }

    override fun webCallback(callbackId: String?, result: String?) {
        // Unlike invokeCallbackHandler, a null result is inserted as it is.
        pageWebView.loadJavaScript(String.format("javascript:FinChatJSBridge.webInvokeCallbackHandler(%s,%s)", callbackId, result))
    }

    override fun webPublish(event: String?, params: String?, viewIds: String?) {
        // webPublish is only traced and goes nowhere else.
        FinAppTrace.d(TAG, "view@${pageWebView.getViewId()} webPublish $event $params $viewIds")
    }

    private fun pageFilePath(): String {
        // For example, /pages/a/b?x=1 has the path /pages/a/b, which becomes pages/a/b.html; a
        // path already ending in .html is kept.
        val path = (Uri.parse(pagePath).path ?: pagePath).removePrefix("/")
        return if (path.endsWith(".html")) path else "$path.html"
    }

    private fun routeParams(): String {
        val uri = Uri.parse(pagePath)
        val query = JSONObject()
        // Each query name becomes a string field; for a repeated name, getQueryParameter gives the
        // first value.
        uri.queryParameterNames.forEach { query.put(it, uri.getQueryParameter(it)) }
        // For pages/a/b.html?x=1 and a null openType this gives
        // {"openType":"","path":"pages/a/b","query":{"x":"1"},"webviewId":id}.
        return JSONObject()
            .put("openType", openType ?: "")
            .put("path", (uri.path ?: pagePath).removePrefix("/").removeSuffix(".html"))
            .put("query", query)
            .put("webviewId", pageWebView.getViewId())
            .toString()
    }

    /** The height the soft keyboard takes at the bottom of the window, or 0. */
    private fun keyboardHeight(): Int {
        val root = rootView
        val visible = Rect()
        root.getWindowVisibleDisplayFrame(visible)
        // For a root 2000 px tall whose visible frame ends at 1200, this gives 800; a frame
        // reaching past the root is clamped to 0.
        return Math.max(0, root.height - visible.bottom)
    }

    private fun evaluateOnWebViews(script: String) {
        pageWebView.evaluateJavascript(script, null)
        // The <web-view> gets the script only while it is visible.
        if (isHtmlWebLayoutVisible()) {
            htmlWebLayout.evaluateJavascript(script, null)
        }
    }

    private fun optString(params: String?, name: String): String? {
        return try {
            // Null params or unparsable JSON return null, while a missing key returns the empty
            // string from optString.
            JSONObject(params ?: return null).optString(name)
        } catch (e: Exception) {
            null
        }
    }

    private inner class PageLoadListener : FinUIWebViewClient.PageEventListener {
        override fun onPageStarted2(webView: WebView, url: String) {
            // Each new load clears the previous error.
            error = null
        }

        override fun onPageFinished2(webView: WebView, url: String) {
        }

        override fun onReceivedError2(webView: WebView?, url: String?, isForMainFrame: Boolean, desc: String?) {
            // Subresource errors are ignored; only a failed main frame hides the spinner and shows
            // the error state.
            if (!isForMainFrame) {
                return
            }
            // The error detail is the description, else the URL, else an empty string.
            val pageError = Error(context.getString(R.string.fin_applet_load_html_failed), desc ?: url ?: "")
            error = pageError
            hideLoading()
            NotFoundState(activity, this@PageView2, pageError).onStart()
        }

        override fun onUpdateVisitedHistory(webView: WebView, url: String, isReload: Boolean) {
        }
    }

    companion object {
        private const val TAG = "PageCore"
        private const val EVENT_DOM_CONTENT_LOADED = "custom_event_DOMContentLoaded"
        /**
         * Runs over every video and audio element in the document; the stop script also rewinds
         * each one to zero.
         */
        private const val PAUSE_MEDIA_SCRIPT =
            "document.querySelectorAll('video,audio').forEach(function(m){m.pause();})"
        private const val STOP_MEDIA_SCRIPT =
            "document.querySelectorAll('video,audio').forEach(function(m){m.pause();m.currentTime=0;})"
    }
}
