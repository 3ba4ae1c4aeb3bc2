/*
 * Hosts web pages for the applet runtime as a FrameLayout that wraps a FinWebView and a progress
 * bar. Construction inflates the layout, then builds the API manager and wires a WebViewClient, a
 * chrome client and a JS bridge onto the web view. The page calls native code through the bridge's
 * webInvoke, which answers "initPage" with this view's id and passes any other event to the API
 * manager; replies return through loadJavaScript. Environment globals are re-injected at page
 * start, at page finish and on every progress tick. Host code supplies scroll and title listeners,
 * attaches a file picker, forwards activity results and calls goBack before leaving.
 */
package com.syvonix.lib.applet.modules.webview

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebBackForwardList
import android.webkit.WebChromeClient
import android.webkit.WebHistoryItem
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar

import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.IBridge
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.modules.permission.checkPermissions
import com.syvonix.lib.applet.modules.permission.isPermissionGranted
import com.syvonix.lib.applet.page.view.webview.BaseWebChromeClient
import com.syvonix.lib.applet.page.view.webview.FinHTMLWebViewFilePicker
import com.syvonix.lib.applet.page.view.webview.FinWebView
import com.syvonix.lib.applet.utils.ThemeUtils
import com.syvonix.uniplugins_mopsdk.R

/**
 * Both the API manager and the chrome client cast the context to Activity, so this view must be
 * inflated or constructed with an Activity context.
 */
class FinAppletWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    private val progressBar: ProgressBar
    private val webView: FinWebView
    private var scrollListener: OnWebViewScrollListener? = null
    private lateinit var apisManager: WebViewApisManager

    private lateinit var webViewClient: AppletWebViewClient
    private lateinit var webChromeClient: AppletChromeClient
    private var chromeClientCallback: WebChromeClientCallback? = null
    private var filePicker: FinHTMLWebViewFilePicker? = null
    /**
     * Derived from the inner web view's hashCode on each read, so it matches for the life of that
     * web view; it is the value sent to the page in reply to "initPage".
     */
    val webViewId: Int
        get() {
            return webView.hashCode()
        }

    /**
     * Read from resources on every access; any navigation URL starting with this prefix is handed
     * to the system instead of loading in the page.
     */
    private val routerUrlScheme: String
        get() = context.getString(R.string.fin_applet_router_url_scheme)

    /**
     * Views must be found before initWebViews runs, because it configures webView directly.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.fin_applet_web_view, this)
        progressBar = findViewById(R.id.progressBar)
        webView = findViewById(R.id.finWebView)
        initApisManager()
        initWebViews()
    }

    fun setOnWebViewScrollListener(onWebViewScrollListener: OnWebViewScrollListener) {
        scrollListener = onWebViewScrollListener
    }

    fun setWebChromeClientCallback(callback: WebChromeClientCallback?) {
        this.chromeClientCallback = callback
    }

    private fun loadJavaScript(javaScript: String) {
        webView.loadJavaScript(javaScript)
    }

    private fun initApisManager() {
        // Throws ClassCastException when the context is not an Activity, for example an
        // application context.
        apisManager = WebViewApisManager(context as Activity)
    }

    private fun initWebViews() {
        webViewClient = AppletWebViewClient()
        webChromeClient = AppletChromeClient(context as Activity)
        with(webView) {
            setWebViewClient(this@FinAppletWebView.webViewClient)
            setWebChromeClient(this@FinAppletWebView.webChromeClient)
            // Of the bridge methods, only webCallback and webInvoke act on the page. publish,
            // callback, invoke and webPublish just log, and the synchronous invoke always returns
            // null.
            setJsHandler(object : IBridge {
                override public fun publish(event: String?, params: String?, viewIds: String?) {
                    FinAppTrace.d(
                        TAG,
                        java.lang.String.format(
                            "publish, event=%s, params=%s, viewIds=%s",
                            event,
                            params,
                            viewIds
                        )
                    )
                }

                override public fun callback(callbackId: String?, result: String?) {
                    FinAppTrace.d(
                        TAG,
                        java.lang.String.format(
                            "callback, callbackId=%s, result=%s",
                            callbackId,
                            result
                        )
                    )
                }

                override public fun invoke(event: String?, params: String?, callbackId: String?) {
                    FinAppTrace.d(
                        TAG,
                        java.lang.String.format(
                            "invoke, event=%s, params=%s, callbackId=%s",
                            event,
                            params,
                            callbackId
                        )
                    )
                }

                override public fun invoke(event: String?, params: String?): String? {
                    return null
                }

                override public fun webPublish(
                    event: String?,
                    params: String?,
                    viewIds: String?
                ) {
                    FinAppTrace.d(
                        TAG,
                        java.lang.String.format(
                            "webPublish, event=%s, params=%s, viewIds=%s",
                            event,
                            params,
                            viewIds
                        )
                    )
                }

                override public fun webCallback(callbackId: String?, result: String?) {
                    // callbackId and result are pasted into the script as raw JavaScript
                    // arguments, so each must already be a valid JS expression; callbackId 3 with
                    // result {"ok":true} gives webInvokeCallbackHandler(3,{"ok":true}).
                    this@FinAppletWebView.loadJavaScript(
                        java.lang.String.format(
                            "javascript:FinChatJSBridge.webInvokeCallbackHandler(%s,%s)",
                            callbackId,
                            result
                        )
                    )
                }

                override public fun webInvoke(event: String?, params: String?, callbackId: String?) {
                    FinAppTrace.d(
                        TAG,
                        java.lang.String.format(
                            "webInvoke, event=%s, params=%s, callbackId=%s",
                            event,
                            params,
                            callbackId
                        )
                    )
                    // "initPage" is answered locally with the view id; callbackId 5 and a hash of
                    // 12345 produce webInvokeCallbackHandler(5,12345).
                    if ("initPage" == event) {
                        val script = String.format(
                            "javascript:FinChatJSBridge.webInvokeCallbackHandler(%s,%s)",
                            callbackId,
                            webViewId
                        )
                        this@FinAppletWebView.loadJavaScript(script)
                    } else {
                        // Every other event goes to the API manager together with this bridge
                        // object.
                        val apiEvent = Event(event, params, callbackId)
                        apisManager.dispatch(apiEvent, this)
                    }
                }
            })
            // Scroll changes are dropped when no listener has been set.
            setOnScrollListener(object : FinWebView.OnScrollListener {
                override fun onScrollChanged(x: Int, y: Int, oldl: Int, oldt: Int) {
                    scrollListener?.onScrollChanged(x, y, oldl, oldt)
                }
            })
            // forceDark is only available from API 29. A theme named "dark" forces dark rendering,
            // any other name turns it off, and older devices keep the WebView default.
            if (Build.VERSION.SDK_INT >= 29) {
                if (ThemeUtils.getThemeName(this@FinAppletWebView.context) == "dark") {
                    settings.forceDark = WebSettings.FORCE_DARK_ON
                } else {
                    settings.forceDark = WebSettings.FORCE_DARK_OFF
                }
            }
        }
    }

    /**
     * Sets the environment and user data path globals, and creates a stub FinChatJSBridge with a
     * no-op subscribeHandler only when the page has none. Repeated calls therefore never replace a
     * real bridge. The script result is only logged.
     */
    private fun injectEnvironment() {
        val injector =
            "window.__fcjs_environment='miniprogram'; window.__fcjs_user_data_path ='finfile://usr' ; if(!window.FinChatJSBridge) { window.FinChatJSBridge = {subscribeHandler: function() {}}}"
        webView.evaluateJavascript(injector, ScriptResultCallback)
    }

    // 判断WebView当前页面是否可以返回
    private fun canGoBackInPage(): Boolean {
        val backForwardList: WebBackForwardList = webView.copyBackForwardList()
        val prvIndex = backForwardList.currentIndex
        var isCanBack = false
        if (prvIndex == 0) {
            // 当前页面是起始页面，不可回退
        } else {
            // 索引为1时，仅当上一个页面是网络地址才可回退
            if (prvIndex == 1) {
                val prvIndex = backForwardList.currentIndex - 1
                val prvHistoryItem: WebHistoryItem? = backForwardList.getItemAtIndex(prvIndex)
                if (prvHistoryItem != null && webView.canGoBack() && URLUtil.isNetworkUrl(
                        prvHistoryItem.url
                    )
                ) {
                    isCanBack = true
                }
            } else if (webView.canGoBack()) {
                isCanBack = true
            }
        }
        return isCanBack
    }

    interface OnWebViewScrollListener {
        fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int)
    }

    /**
     * Until this is called, onShowFileChooser returns false and file inputs in the page open
     * nothing.
     */
    fun attachFilePicker(activity: Activity) {
        filePicker = FinHTMLWebViewFilePicker(activity)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // Every result is passed to both the API manager and the file picker, whatever the request
        // code.
        apisManager.forwardActivityResult(requestCode, resultCode, intent)
        filePicker?.onActivityResult(requestCode, resultCode, intent)
    }

    fun loadUrl(url: String) {
        webView.loadUrl(url)
    }

    /**
     * Returns true only when a navigation happened; false tells the caller to handle the back
     * press itself.
     */
    fun goBack(): Boolean {
        if (canGoBackInPage()) {
            webView.goBack()
            return true
        }
        return false
    }

    private object ScriptResultCallback : ValueCallback<String> {
        override fun onReceiveValue(value: String?) {
            Log.d(TAG, "setEnv : $value")
        }
    }

    private inner class AppletWebViewClient : WebViewClient() {

        /**
         * Starts the activity as a side effect; if no app handles the URI, startActivity throws
         * ActivityNotFoundException to the caller.
         */
        private fun shouldOpenExternal(url: String?): Boolean {
            if (url != null && url.startsWith(routerUrlScheme)) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                context.startActivity(intent)
                return true
            }
            return false
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            // A new document discards window globals, so the environment is injected again at both
            // start and finish.
            injectEnvironment()
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            injectEnvironment()
        }

        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            if (shouldOpenExternal(url)) {
                return true
            }
            return super.shouldOverrideUrlLoading(view, url)
        }

        override fun shouldOverrideUrlLoading(
            view: WebView?,
            request: WebResourceRequest?
        ): Boolean {
            var url: String? = null
            // request.url only exists from API 21; otherwise url stays null and shouldOpenExternal
            // returns false, leaving loading to the default handling.
            if (Build.VERSION.SDK_INT >= 21 && request != null) {
                url = request.url?.toString()
            }
            if (shouldOpenExternal(url)) {
                return true
            }
            return super.shouldOverrideUrlLoading(view, request)
        }
    }

    private inner class AppletChromeClient(private val activity: Activity) :
        BaseWebChromeClient(activity) {
        /**
         * Audio capture needs RECORD_AUDIO and video capture needs CAMERA; other requested
         * resources add no permission. If the app already holds the permissions, everything
         * requested is granted at once. Otherwise the user is asked, and a rationale case denies
         * the request instead of explaining.
         */
        override fun onPermissionRequest(request: PermissionRequest) {
            // 权限已授予时授权网页请求的全部资源
            if (Build.VERSION.SDK_INT >= 21) {
                val requestedResources = request.resources
                val permissions = HashSet<String>()
                if (requestedResources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
                    permissions.add(Manifest.permission.RECORD_AUDIO)
                }
                if (requestedResources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                    permissions.add(Manifest.permission.CAMERA)
                }
                val perArr = permissions.toTypedArray()
                if (activity.isPermissionGranted(*perArr)) {
                    request.grant(requestedResources)
                } else {
                    activity.checkPermissions(
                        *perArr,
                        granted = { request.grant(requestedResources) },
                        denied = { request.deny() },
                        showRationale = { _, _, _ -> request.deny() })
                }
            }
        }

        /**
         * The environment is injected on every tick, before the URL check. The bar tracks only
         * network URLs: it is shown for values 1 to 99 and hidden at 0 and 100, so 45 shows it and
         * 100 hides it.
         */
        override fun onProgressChanged(webView: WebView, newProgress: Int) {
            super.onProgressChanged(webView, newProgress)
            injectEnvironment()
            val webViewUrl = webView.url
            Log.d(TAG, "onProgressChanged webView url : $webViewUrl")
            if (!URLUtil.isNetworkUrl(webViewUrl)) {
                return
            }
            progressBar.progress = newProgress
            if (1 > newProgress || 99 < newProgress) {
                progressBar.visibility = View.GONE
            } else {
                progressBar.visibility = View.VISIBLE
            }
        }

        override fun onReceivedTitle(view: WebView?, title: String?) {
            super.onReceivedTitle(view, title)
            Log.d(TAG, "onReceivedTitle title : $title")
            if (!URLUtil.isValidUrl(title) && !URLUtil.isAboutUrl(title)) {
                chromeClientCallback?.onReceivedTitle(title)
            }
        }


        override fun onShowFileChooser(
            webView: WebView,
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: WebChromeClient.FileChooserParams
        ): Boolean {
            // Returns false when no picker is attached or the picker declines, which tells the
            // WebView that no chooser was shown.
            return filePicker?.onShowFileChooser(filePathCallback, fileChooserParams) == true
        }
    }

    /**
     * Receives page titles that passed the URL filter in onReceivedTitle; it may be null when
     * nothing is registered.
     */
    interface WebChromeClientCallback {

        fun onReceivedTitle(title: String?)
    }

    companion object {
        private const val TAG = "FinAppletWebView"
    }
}
