/*
 * Provides two more-menu actions for a running applet host. Sharing packs applet info and the
 * current page into a JSON string and sends it to the page as an onShareAppMessage event. Feedback
 * either passes device and applet details to an optional Bundle handler or opens a feedback web
 * page. Both read mFinAppInfo with !!, so they throw if the activity has no applet info yet.
 */
package com.syvonix.lib.applet.page.view.moremenu

import android.os.Build
import android.os.Bundle
import android.webkit.URLUtil

import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.common.androidSystemVersion
import com.syvonix.lib.applet.modules.webview.WebViewActivity
import com.syvonix.lib.applet.util.extension.isViewVisible
import com.syvonix.lib.applet.util.extension.nullToZero
import com.syvonix.lib.applet.utils.AppInfoUtils
import com.syvonix.uniplugins_mopsdk.R

import org.json.JSONObject

internal object MoreMenuActions {

    fun shareAppMessage(
            activity: FinAppHomeActivity,
            pagePath: String? = null,
            webViewId: Int? = null,
            webViewUrl: String? = null,
            from: String = "menu") {
        activity.apply {
            val appInfo = mFinAppInfo!!
            // Explicit arguments take precedence over the current page. With no current page, the
            // path is empty and the web view id falls back to 0 through nullToZero.
            val sharePagePath = pagePath ?: getCurrentPage()?.pagePath ?: ""
            val shareWebViewId = webViewId ?: getCurrentPage()?.webViewId.nullToZero()
            val shareParams = JSONObject().apply {
                put("title", appInfo.appTitle ?: "")
                put("desc", appInfo.appDescription ?: "")
                put("imageUrl", appInfo.appThumbnail ?: "")
                // The path is cut at its last dot, so "pages/index/index.html" becomes
                // "pages/index/index"; a path with no dot is kept whole.
                val lastDotIndex = sharePagePath.lastIndexOf('.')
                val endIndex = if (lastDotIndex >= 0) lastDotIndex else sharePagePath.length
                put("path", sharePagePath.substring(0, endIndex))
                put("from", from)
                // Without an explicit URL, the current page's HTML layout URL is used, but only
                // while that layout is visible.
                val url = webViewUrl ?: getCurrentPage()?.currentPageCore?.htmlWebLayout?.let {
                    if (it.isViewVisible()) it.getUrl() else null
                }
                // isNetworkUrl accepts only http or https and returns false for null, so a missing
                // or non-network URL leaves the key out.
                if (URLUtil.isNetworkUrl(url)) {
                    put("webViewUrl", url)
                }
            }
            subscribeHandler("onShareAppMessage", shareParams.toString(), shareWebViewId, null)
        }
    }

    fun openFeedback(activity: FinAppHomeActivity, function: ((Bundle?) -> Boolean)? = null) {
        activity.apply {
            val appInfo = mFinAppInfo!!
            val apiServer = FinAppDataSource.finAppInfo.finStoreConfig.apiServer
            val bindName = AppInfoUtils.getAppName(activity)
            val appVersion = appInfo.appVersion
            val systemVersion = androidSystemVersion
            val brand = Build.BRAND
            val model = Build.MODEL
            val logo = appInfo.appAvatar?.substringAfterLast("/")
            if (function != null) {
                val data = Bundle()
                data.putString("appName", bindName)
                data.putString("appVersion", appVersion)
                data.putString("sdkVersion", "2.36.3")
                data.putString("sysType", systemVersion)
                data.putString("deviceBrand", brand)
                data.putString("deviceModel", model)
                data.putString("appLogo", logo)
                // A handler that returns true has consumed the feedback, and no page is opened;
                // returning false falls through to the default feedback page.
                if (function(data)) {
                    return
                }
            }
            // The default page gets the same device and version fields plus appId and the applet
            // title, appended as query parameters to the store's API server address.
            val url = "$apiServer/mop/scattered-page/#/feedback?" +
                    "appId=${appInfo.appId}&" +
                    "appName=${appInfo.appTitle}&" +
                    "bindName=$bindName&" +
                    "appVersion=${appVersion}&" +
                    "sdkVersion=2.36.3&" +
                    "sysType=$systemVersion&" +
                    "deviceBrand=$brand&" +
                    "deviceModel=$model&" +
                    "appLogo=$logo"
            WebViewActivity.start(
                    activity,
                    url,
                    activity.getString(R.string.fin_applet_more_menu_feedback_and_complaint),
                    "close"
            )
        }
    }
}
