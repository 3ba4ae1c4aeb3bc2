/*
 * Fills a page view with the outcome of a failed page load. Matching an error is title-based: an
 * error whose title equals the localized "page not found" string loads the legal domain-check page
 * into the HTML web layout; any other error shows its title in the error view. Nothing here calls
 * onStart during construction.
 */
package com.syvonix.lib.applet.main.error

import android.view.View
import com.syvonix.lib.applet.domain.check.DomainCheckPage
import com.syvonix.lib.applet.modules.domain.DomainCheckResult
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.state.ActivityState
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.page.PageView2
import com.syvonix.uniplugins_mopsdk.R

class NotFoundState(
    activity: FinAppHomeActivity,
    private val pageCore: PageView2,
    private val error: Error
) : ActivityState(activity) {

    companion object {}

    override fun onStart() {
        super.onStart()
        // Only an exact match with the localized string counts as not-found, so an empty or
        // different title goes to showError.
        if (error.title == activity.getString(R.string.fin_applet_page_not_found)) {
            showNotFound()
        } else {
            showError()
        }
    }

    private fun showNotFound() {
        pageCore.htmlWebLayout.visibility = View.VISIBLE
        pageCore.htmlWebLayout.webView.loadUrl(DomainCheckPage.getPageUrl(DomainCheckResult.LEGAL))
        // Loading and toast indicators are cleared so only the web layout remains.
        pageCore.hideLoading()
        pageCore.toastView.hide()
    }

    private fun showError() {
        pageCore.errorView.setTitle(error.title)
        pageCore.errorView.visibility = View.VISIBLE
    }
}
