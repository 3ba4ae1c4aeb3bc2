/*
 * Shows and hides toasts and loading indicators by handing each request to the current PageView
 * and answering from the boolean it returns.
 */
package com.syvonix.lib.applet.api.device

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

/**
 * showToast, hideToast, showLoading and hideLoading on the page's ToastView, through PageView (on
 * the page of "webviewId" when given, else on the current page).
 */
class ToastApi(private val activity: FinAppHomeActivity) : BaseApi(activity) {

    override fun apis(): Array<String> = arrayOf("showToast", "hideToast", "showLoading", "hideLoading")

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        // With no current page, the call fails before any parameter is read.
        val pageView = activity.getCurrentPage() ?: return callback.onFail()
        // A missing webviewId reads as -1 and targets the current page; an id of 0 or more targets
        // that page.
        val webViewId = param.optInt("webviewId", -1)
        val done = when (event) {
            "showToast", "showLoading" -> {
                val isLoading = event == "showLoading"
                if (webViewId < 0) {
                    // The whole param object is passed on as its JSON string.
                    pageView.applyPageVisibility(isLoading, param.toString())
                } else {
                    pageView.applyPageVisibilityById(webViewId, isLoading, param.toString())
                }
            }
            "hideToast", "hideLoading" -> {
                if (webViewId < 0) pageView.hideCurrentPageContent() else pageView.refreshPageById(webViewId)
            }
            else -> return
        }
        if (done) callback.onSuccess(null) else callback.onFail()
    }
}
