/*
 * Handles page view calls for pull-down refresh, scrolling, and background colour and text style
 * on the page from activity.getCurrentPage(), and fails through the callback when there is none.
 * For the refresh calls, their Boolean result decides between success and failure. The other calls
 * count as done once the page method returns.
 */
package com.syvonix.lib.applet.api.view

import com.syvonix.lib.applet.api.ApiHost
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

/**
 * The page view itself, through PageView: pull-down refresh (on the page of "webviewId" when
 * given, else on the current page), scrolling and the background colour and text style.
 */
class ViewApi(private val activity: FinAppHomeActivity, apiHost: ApiHost) : BaseApi(activity) {

    override fun apis(): Array<String> = arrayOf(
        "startPullDownRefresh",
        "stopPullDownRefresh",
        "pageScrollTo",
        "setBackgroundColor",
        "setBackgroundTextStyle"
    )

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        val pageView = activity.getCurrentPage() ?: return callback.onFail()
        // -1 marks a missing webviewId, so any negative value refreshes the current page itself
        // rather than a page looked up by id.
        val webViewId = param.optInt("webviewId", -1)
        val done = when (event) {
            "startPullDownRefresh" ->
                if (webViewId < 0) pageView.startPullDownRefresh() else pageView.startPullDownRefresh(webViewId)
            "stopPullDownRefresh" ->
                if (webViewId < 0) pageView.stopPullDownRefresh() else pageView.stopPullDownRefresh(webViewId)
            "pageScrollTo" -> {
                // scrollTop is scaled to pixels by the screen density, so 100 at density 2.75
                // becomes Math.round(275.0) = 275. The duration defaults to 300.
                val density = activity.resources.displayMetrics.density
                pageView.scrollPageTo(Math.round(param.optInt("scrollTop") * density), param.optInt("duration", 300))
                true
            }
            "setBackgroundColor" -> {
                pageView.setBackgroundColor(param.optString("backgroundColor"))
                true
            }
            "setBackgroundTextStyle" -> {
                pageView.setBackgroundTextStyle(param.optString("textStyle"))
                true
            }
            else -> return
        }
        // Unknown events returned above without any callback.
        if (done) callback.onSuccess(null) else callback.onFail()
    }
}
