/*
 * Hosts a web view for HTML pages inside the applet's home activity and connects it to the applet
 * runtime. Script calls from the page arrive through the bridge methods: some are answered at once
 * and the rest go to the API invoker. Load, error and page events are reported to the activity's
 * service subscribers, tagged with the page view id. Loading shows a progress bar and arms a
 * 60-second timeout that swaps in a tap-to-retry error view. Downloads run through the system
 * DownloadManager after the user confirms and storage permission is granted. Build it with the
 * five-argument constructor, because that one sets the lateinit fields before the views are wired.
 */
package com.syvonix.lib.applet.page.view.webview

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.syvonix.lib.applet.api.ApiInvoker
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.interfaces.IBridge
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.modules.permission.checkPermissions
import com.syvonix.lib.applet.modules.permission.isPermissionGranted
import com.syvonix.lib.applet.utils.FileUtil
import com.syvonix.lib.applet.utils.MD5Utils
import com.syvonix.lib.applet.utils.ThemeUtils
import com.syvonix.uniplugins_mopsdk.R
import org.json.JSONObject

/**
 * Implements IBridge, so the web view's script handler calls these bridge methods. It also
 * registers itself as the web view's swipe listener.
 */
class HtmlWebLayout : FrameLayout, IBridge, PageWebView.PageWebViewListener {

    /**
     * The cast runs on first access. A context that is not a FinAppHomeActivity throws
     * ClassCastException there, not at construction.
     */
    private val activity: FinAppHomeActivity by lazy { context as FinAppHomeActivity }

    private lateinit var webApisManager: ApiInvoker

    private lateinit var appConfig: AppConfig

    private lateinit var callback: WebLayoutCallback

    lateinit var webView: FinHTMLWebView

    private lateinit var errorTextView: TextView

    private lateinit var progressBar: ProgressBar

    private lateinit var pageWebView: FinPageWebView

    private var chromeClient: FinHTMLWebChromeClient? = null

    /**
     * Callers set this flag. The next visited-history update clears the web view history and
     * resets the flag, so the clear happens once.
     */
    var needClearWebViewHistory = false

    /**
     * Together with timeoutRunnable, this keeps at most one load timeout posted at a time.
     * cancelTimeout resets both.
     */
    private var timeoutPending = false

    private var timeoutRunnable: Runnable? = null

    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
            super(context, attrs, defStyleAttr)

    constructor(
        context: Context,
        appConfig: AppConfig,
        webApisManager: ApiInvoker,
        pageWebView: FinPageWebView,
        callback: WebLayoutCallback
    ) : this(context) {
        // These assignments must come before initViews. initViews reads appConfig and builds
        // listeners that use callback and pageWebView, and reading an unset lateinit throws
        // UninitializedPropertyAccessException.
        this.webApisManager = webApisManager
        this.appConfig = appConfig
        this.callback = callback
        this.pageWebView = pageWebView
        initViews()
    }

    interface WebLayoutCallback {

        fun onHistoryUpdated()

        fun onReceivedTitle(title: String)
    }

    /**
     * Only logs; nothing is forwarded.
     */
    override fun callback(callbackId: String?, result: String?) {
        FinAppTrace.d(TAG, "callback, callbackId=$callbackId, result=$result")
    }

    override fun invoke(event: String?, params: String?, callbackId: String?) {
        FinAppTrace.d(TAG, "invoke, event=$event, params=$params, callbackId=$callbackId")
    }

    /**
     * Only "onWebviewEvent" is passed to the service, with this page's view id. Every other event
     * is only logged.
     */
    override fun publish(event: String?, params: String?, viewIds: String?) {
        FinAppTrace.d(TAG, "publish, event=$event, params=$params, viewIds=$viewIds")
        if (event == "onWebviewEvent") {
            activity.notifyServiceSubscribeHandler(event, params, getPageViewId())
        }
    }

    override fun webCallback(callbackId: String?, result: String?) {
        FinAppTrace.d(TAG, "webCallback, callbackId=$callbackId, result=$result")
        // Both values are inserted raw, so result must already be valid script such as JSON. For
        // example, callbackId 3 and result {"a":1} give
        // javascript:FinChatJSBridge.webInvokeCallbackHandler(3,{"a":1}).
        val javaScriptCallback = String.format(
            "javascript:FinChatJSBridge.webInvokeCallbackHandler(%s,%s)",
            callbackId,
            result
        )
        loadJavaScript(javaScriptCallback)
    }

    override fun webInvoke(event: String?, params: String?, callbackId: String?) {
        FinAppTrace.d(TAG, "web api invoke, event=$event, params=$params, callbackId=$callbackId")
        // "initPage" is answered locally by returning the page view id to the page's callback. Any
        // other event is wrapped in an Event and handed to the invoker, with this layout as the
        // bridge.
        if ("initPage" == event) {
            val initPageCallback = String.format(
                "javascript:FinChatJSBridge.webInvokeCallbackHandler(%s,%s)",
                callbackId,
                getPageViewId()
            )
            loadJavaScript(initPageCallback)
        } else {
            FinAppTrace.d(
                "Page",
                "web api invoke, event=$event, params=$params, callbackId=$callbackId"
            )
            val pageEvent = Event(event, params, callbackId)
            webApisManager.invokeWebApi(pageEvent, this)
        }
    }

    override fun webPublish(event: String?, params: String?, viewIds: String?) {
        FinAppTrace.d(TAG, "webPublish, event=$event, params=$params, viewIds=$viewIds")
    }

    /**
     * Always returns null after logging.
     */
    override fun invoke(event: String?, params: String?): String? {
        FinAppTrace.d(TAG, "invoke, event=$event, params=$params")
        return null
    }

    private fun initViews() {
        val context = getContext()
        // Inflating with this as root attaches the layout's progress bar and web view directly to
        // this FrameLayout.
        val view = LayoutInflater.from(context).inflate(R.layout.fin_applet_html_web_layout, this)
        progressBar = view.findViewById(R.id.progressBar)
        errorTextView = TextView(context)
        errorTextView.text = context.getString(R.string.fin_applet_load_html_failed)
        errorTextView.gravity = Gravity.CENTER
        errorTextView.setBackgroundColor(Color.WHITE)
        // Tapping the error view retries the load through reload.
        errorTextView.setOnClickListener {
            reload()
        }
        // The error view is hidden before it is added, so it starts invisible and only covers the
        // page on error or timeout.
        hideErrorView()
        webView = view.findViewById(R.id.webView)
        // Adding the error view as a child of the web view lets it fill and cover the page area.
        webView.addView(
            errorTextView,
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // Returning false leaves the long click unconsumed.
        webView.setOnLongClickListener {
            false
        }

        webView.setWebViewClient(
            FinHTMLWebViewClient(appConfig,
                object : FinUIWebViewClient.PageEventListener {

                    // Holds the last main-frame network URL that failed, so the finish callback
                    // for that same URL does not also report a successful load. Starting a new
                    // network page clears it.
                    private var errorNetworkUrl: String? = null

                    override fun onPageStarted2(webView: WebView, url: String) {
                        FinAppTrace.d(TAG, "onPageStarted webView url : $url")
                        if (URLUtil.isNetworkUrl(url)) {
                            errorNetworkUrl = null
                        }
                    }

                    override fun onPageFinished2(webView: WebView, url: String) {
                        FinAppTrace.d(TAG, "WebViewClient onPageFinished url : $url & errorNetworkUrl : $errorNetworkUrl")
                        // Any finish cancels the pending timeout, including finishes for
                        // non-network URLs.
                        cancelTimeout()
                        if (URLUtil.isNetworkUrl(url)) {
                            if (TextUtils.equals(url, errorNetworkUrl)) {
                                return
                            }
                            activity.notifyServiceSubscribeHandler(
                                "onWebviewLoad",
                                "{}",
                                getPageViewId()
                            )

                        }
                    }

                    override fun onUpdateVisitedHistory(webView: WebView, url: String, isReload: Boolean) {
                        // The host is told of every history change. The one-shot clear requested
                        // through needClearWebViewHistory is applied here.
                        callback.onHistoryUpdated()
                        if (needClearWebViewHistory) {
                            webView.clearHistory()
                            needClearWebViewHistory = false
                        }
                        FinAppTrace.d(TAG, "doUpdateVisitedHistory url : $url")
                    }

                    override fun onReceivedError2(webView: WebView?, url: String?, isForMainFrame: Boolean, errorMsg: String?) {
                        FinAppTrace.d(TAG, "WebViewClient onReceivedError url : $url & isForMainFrame : $isForMainFrame")
                        // Errors for sub-resources and non-network URLs are ignored. For example,
                        // message "net::ERR_FAILED" becomes {"errMsg":"net::ERR_FAILED"}, and a
                        // blank message becomes {}.
                        if (URLUtil.isNetworkUrl(url) && isForMainFrame) {
                            errorNetworkUrl = url
                            val param =
                                if (errorMsg.isNullOrBlank()) {
                                    "{}"
                                } else {
                                    JSONObject().put("errMsg", errorMsg).toString()
                                }
                            (activity as AppCompatActivity).runOnUiThread(object : Runnable {
                                override fun run() {
                                    // The service notification is posted to the UI thread, while
                                    // showErrorView just below runs directly on the current
                                    // thread.
                                    activity.notifyServiceSubscribeHandler("onWebviewError", param, getPageViewId())
                                }
                            })
                            showErrorView()
                        }
                    }
                })
        )

        chromeClient =
            FinHTMLWebChromeClient(activity, object : FinHTMLWebChromeClient.WebViewEventListener {
                override fun onTitleReceived(view: WebView?, title: String?) {
                    FinAppTrace.d(TAG, "onReceivedTitle title : $title")
                    // Blank titles are dropped, and so are titles that are themselves a valid URL
                    // or a data URL. Only other text reaches the host.
                    if (!title.isNullOrBlank()) {
                        if (!URLUtil.isValidUrl(title)
                            && !URLUtil.isDataUrl(title)
                        ) {
                            callback.onReceivedTitle(title ?: "")
                        }
                    }
                }

                override fun onProgress(view: WebView?, progress: Int) {
                    if (view == null) return
                    val url = view.url
                    FinAppTrace.d(TAG, "onProgressChanged url : $url, progress : $progress")
                    // Progress is tracked only when the current URL is a network URL. Progress 1
                    // to 99 shows the bar, and 0 or 100 hides it; for example, 45 shows it and 100
                    // hides it.
                    if (URLUtil.isNetworkUrl(url)) {
                        progressBar.setProgress(progress)
                        if (progress in 1..99) {
                            progressBar.visibility = View.VISIBLE
                        } else {
                            progressBar.visibility = View.GONE
                        }
                        FinAppTrace.d(TAG, "onProgressChanged url : $url, progress : $progress, timeout : $timeoutPending, timeoutRunnable : $timeoutRunnable")
                        // The first update below 100 posts a single timeout. Later updates below
                        // 100 do not re-post, because timeoutPending is already true. Progress 0
                        // also arms it. Reaching 100, a page finish, or a reload cancels it.
                        if (progress < 100) {
                            if (!timeoutPending) {
                                timeoutPending = true
                                if (timeoutRunnable == null) {
                                    // Shows the error view when the page has not finished loading in time
                                    val runnable = object : Runnable {
                                        override fun run() {
                                            FinAppTrace.d(TAG, "timeoutRunnable")
                                            showErrorView()
                                        }
                                    }
                                    this@HtmlWebLayout.handler.postDelayed(runnable, TIMEOUT_LOAD)
                                    timeoutRunnable = runnable
                                }
                            }
                        } else {
                            cancelTimeout()
                        }
                    }
                }
            })
        webView.setWebChromeClient(chromeClient)
        // The chrome client is given the same web view it is attached to.
        chromeClient?.webView = webView
        webView.setJsHandler(this)
        webView.setSwipeListener(this)
        webView.setDownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
            FinAppTrace.d(
                TAG,
                "onDownloadStart $url, $userAgent, $contentDisposition, $mimetype, $contentLength"
            )
            // When no name can be derived from the URL, headers or MIME type, the MD5 of the URL
            // is used so the file still gets a name.
            var fileName = FileUtil.getFileNameFromUrl(url, contentDisposition, mimetype)
            if (fileName == null || fileName.isEmpty()) {
                fileName = MD5Utils.md5(url)
            }
            AlertDialog.Builder(context)
                .setTitle("下载提示")
                .setMessage("是否下载${fileName}？")
                .setNegativeButton("取消") { _, _ ->

                }
                .setPositiveButton("确定") { _, _ ->
                    if (context is Activity) {
                        // With an Activity context, permissions are requested and the download
                        // starts only on grant; denial does nothing. Otherwise the download
                        // happens only if both permissions are already granted.
                        context.checkPermissions(
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            granted = {
                                downloadFile(url, contentDisposition, mimetype, fileName!!)
                            },
                            denied = {},
                            disableRequestPermissions = {})
                    } else if (context.isPermissionGranted(
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        )
                    ) {
                        downloadFile(url, contentDisposition, mimetype, fileName!!)
                    }
                }
                .setCancelable(true)
                .show()
        }
        // Forced dark only exists from API 29 on. It is turned on only when the system theme is
        // dark and the app config enables dark mode; in every other case it is turned off.
        if (Build.VERSION.SDK_INT >= 29) {
            val isDarkMode = ThemeUtils.getThemeName(activity) == "dark"
            val darkMode = appConfig.getDarkMode()
            if (isDarkMode && darkMode) {
                webView.settings.forceDark = WebSettings.FORCE_DARK_ON
            } else {
                webView.settings.forceDark = WebSettings.FORCE_DARK_OFF
            }
        }
    }

    /**
     * Returns the web view's current URL.
     */
    fun getUrl() = webView.url

    private fun reload() {
        // The old timeout is cancelled first so it cannot fire and cover the page being reloaded.
        // The error view is hidden before reloading.
        cancelTimeout()
        hideErrorView()
        webView.reload()
    }

    /**
     * Removes the posted runnable, if any, and resets both timeout fields so the next load can arm
     * a new timeout.
     */
    private fun cancelTimeout() {
        timeoutRunnable?.let { handler.removeCallbacks(it) }
        timeoutPending = false
        timeoutRunnable = null
    }

    private fun showErrorView() {
        errorTextView.visibility = View.VISIBLE
        progressBar.visibility = View.GONE
        // Stopping the load keeps a timed-out or failed page from rendering under the error view.
        webView.stopLoading()
    }

    private fun hideErrorView() {
        errorTextView.visibility = View.GONE
    }

    /**
     * The id tags every event sent to the service, so the right page receives it.
     */
    fun getPageViewId(): Int {
        return pageWebView.getViewId()
    }

    fun getUserAgent(): String = webView.settings.userAgentString

    fun goBackIfPossible(): Boolean {
        // The error view is hidden even when no back step is possible and the method returns
        // false.
        hideErrorView()
        if (canGoBackInHistory()) {
            webView.goBack()
            return true
        }
        return false
    }

    fun showHtml(html: String?, params: Map<String, Any>?) {
        visibility = View.VISIBLE
        // Loading happens inside FinHTMLWebView, which receives both the HTML and the params.
        webView.loadPage(html, params)
    }

    private fun loadJavaScript(javaScript: String) {
        webView.loadJavaScript(javaScript)
    }

    fun evaluateJavascript(js: String?, callback: ValueCallback<String>?) {
        webView.evaluateJavascript(js, callback)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        chromeClient?.handleActivityResult(requestCode, resultCode, data)
    }

    // Going back is only allowed when the history holds a network page
    fun canGoBackInHistory(): Boolean {
        val webBackForwardList = webView.copyBackForwardList()
        val currentIndex = webBackForwardList.currentIndex
        if (currentIndex < 1) {
            return false
        }
        var index = currentIndex
        while (index >= 0) {
            val item = webBackForwardList.getItemAtIndex(index)
            if (item != null && URLUtil.isNetworkUrl(item.url)) {
                if (webView.canGoBack()) {
                    return true
                }
            }
            index--
        }
        return false
    }

    /**
     * Only network URLs are downloaded, over Wi-Fi only and not on metered networks. The file is
     * saved under fileName in the public Downloads directory. If the DownloadManager service is
     * unavailable, nothing is queued and a null id is logged.
     */
    private fun downloadFile(url: String, contentDisposition: String, mimeType: String, fileName: String) {
        if (!URLUtil.isNetworkUrl(url)) {
            FinAppTrace.d(TAG, "downloadFile unsupported url $url")
            return
        }
        val request = DownloadManager.Request(Uri.parse(url))
        request.allowScanningByMediaScanner()
        //设置在系统的下载页面的可见性 VISIBLE，VISIBLE_NOTIFY_COMPLETED，INVISIBLE，HIDDEN
        //VISIBLE_NOTIFY_COMPLETED：下载完成后，系统的下载页面通知
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        request.setAllowedOverMetered(false) // 设置是否允许计费网络
        request.setVisibleInDownloadsUi(false)
        request.setAllowedOverRoaming(true)
        if (fileName.endsWith(".apk")) {
            //设置文件的类型
            request.setMimeType("application/vnd.android.package-archive")
        }
        //设置允许使用的网络类型
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI)

        //在通知栏中显示的文件名
        request.setTitle(fileName)
        //在通知栏中显示的描述
        request.setDescription("正在下载...")
        //设置文件存放目录
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)

        //获取DownloadManager
        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager
        //将请求添加到队列中
        val downloadID = downloadManager?.enqueue(request)
        FinAppTrace.d(TAG, "downloadFile $downloadID")
    }

    companion object {
        private const val TAG = "FinHTMLWebLayout"
        /**
         * Load timeout in milliseconds, which is 60 seconds.
         */
        private const val TIMEOUT_LOAD = 60000L
    }
}
