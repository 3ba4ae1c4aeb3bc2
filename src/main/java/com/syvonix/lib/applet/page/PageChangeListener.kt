/*
 * Turns layout changes of the home activity's view into page show and hide events. On each layout
 * change it looks up the container's current page core and compares it with the one remembered
 * from the previous change. If the path or web view id differs, it hides the old page, remembers
 * the new one and shows it. Showing and hiding toggle the page's WebRTC layout. Inside
 * FinAppDataSource.runIfRelease, they also report an exposure or custom event through the
 * activity's AIDL server API.
 */
package com.syvonix.lib.applet.page

import android.view.View
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.FinAppletContainer
import com.syvonix.lib.applet.util.extension.orZero

class PageChangeListener(private val activity: FinAppHomeActivity) : View.OnLayoutChangeListener {

    companion object {
        private const val TAG = "OnPageChangeListener"
    }

    /**
     * This is the last page reported as shown. It starts null, so the first page found is shown
     * with no hide before it.
     */
    private var pageCore: PageView2? = null

    override fun onLayoutChange(
        v: View?,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        // A missing page manager, page container or current page leaves the remembered page
        // unchanged.
        val pageCore = container.getPageManager()?.getPageContainer()?.getCurrentPageCore()
        if (pageCore == null) {
            FinAppTrace.d(TAG, "onLayoutChange pageCore is null")
            return
        }
        FinAppTrace.d(TAG, "onLayoutChange pageCore pageId : ${pageCore.pageWebView.viewId} & pagePath : ${pageCore.path}")
        // Layout callbacks can repeat while the same page stays current, and this check keeps them
        // from sending repeated show events.
        if (isSamePage(this@PageChangeListener.pageCore, pageCore)) {
            FinAppTrace.d(TAG, "onLayoutChange isSamePage")
            return
        }
        // The previous page must be hidden before the field is overwritten, or its hide event
        // would never be sent.
        this@PageChangeListener.pageCore?.also(::notifyPageHide)
        this@PageChangeListener.pageCore = pageCore
        notifyPageShow(pageCore)
    }

    private fun notifyPageShow(pageCore: PageView2) {
        val pageId = pageCore.pageWebView.viewId
        val pagePath = pageCore.path
        FinAppTrace.d(TAG, "onPageShow pageId : $pageId & pagePath : $pagePath")
        pageCore.showWebRTCLayout()
        FinAppDataSource.runIfRelease {
            activity.invokeAidlServerApi("recordPageShowEvent") {
                try {
                    // If mFinAppInfo is null, this throws. It is caught below together with errors
                    // from the remote call, so such failures are only printed.
                    val finAppInfo = activity.mFinAppInfo!!
                    it.logExposureEvent(
                        finAppInfo.appId ?: "",
                        finAppInfo.appVersion ?: "",
                        finAppInfo.sequence.orZero(),
                        finAppInfo.isGrayVersion,
                        finAppInfo.frameworkVersion ?: "",
                        finAppInfo.groupId,
                        container.getFinStoreConfig2().apiServer,
                        pageId.toString(),
                        pagePath,
                        System.currentTimeMillis()
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                null
            }
        }
    }

    private fun notifyPageHide(pageCore: PageView2) {
        val pageId = pageCore.pageWebView.viewId
        val pagePath = pageCore.path
        FinAppTrace.d(TAG, "onPageHide pageId : $pageId & pagePath : $pagePath")
        pageCore.hideWebRTCLayout()

        FinAppDataSource.runIfRelease {
            activity.invokeAidlServerApi("recordPageHideEvent") {
                try {
                    val finAppInfo = activity.mFinAppInfo!!
                    // The hide event carries the same fields as the show event, with its own
                    // timestamp taken at hide time.
                    it.logCustomEvent(
                        finAppInfo.appId ?: "",
                        finAppInfo.appVersion ?: "",
                        finAppInfo.sequence.orZero(),
                        finAppInfo.isGrayVersion,
                        finAppInfo.frameworkVersion ?: "",
                        finAppInfo.groupId,
                        container.getFinStoreConfig2().apiServer,
                        pageId.toString(),
                        pagePath,
                        System.currentTimeMillis()
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                null
            }
        }
    }

    /**
     * Two nulls count as different. Non-null pages match only when both path and web view id are
     * equal. For example, the same path with ids 3 then 5 hides page 3 and shows page 5.
     */
    private fun isSamePage(a: PageView2?, b: PageView2?): Boolean {
        if (a == null && b == null) return false
        if (a == null) return false
        if (b == null) return false
        return a.path == b.path && a.pageWebView.viewId == b.pageWebView.viewId
    }

    /**
     * Read through the activity on each access instead of being stored.
     */
    private val container: FinAppletContainer
        get() = activity.finAppletContainer

}
