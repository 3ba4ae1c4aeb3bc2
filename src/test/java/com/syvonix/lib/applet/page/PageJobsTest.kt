/*
 * Tests what an open sample applet's pages do when the service or a page calls the bridge. It
 * covers routing, navigation bar, pull-down refresh, the web-view, cover and keyboard-accessory
 * components, zip entry reads, the more menu and the tab bar. The service and page helpers invoke
 * a handler on the matching JsInterface and then idle, so queued UI work finishes. Answers come
 * back as javascript: scripts logged per WebView, which answer finds by callback id, and view
 * lookups walk the page's view tree. setUp picks the applet configuration by test name, so only
 * tests whose names start with "tabBar" get a tab bar.
 */
package com.syvonix.lib.applet.page

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.widget.TextView
import android.support.v7.widget.RecyclerView
import com.syvonix.lib.applet.SampleApplet
import com.syvonix.lib.applet.ScriptLogShadow
import com.syvonix.lib.applet.TestSdk
import com.syvonix.lib.applet.cover.CoverScrollView
import com.syvonix.lib.applet.modules.webview.WebViewActivity
import com.syvonix.lib.applet.page.view.NavigationBar
import com.syvonix.lib.applet.page.view.TabBar
import com.syvonix.lib.applet.page.view.refresh.DefaultRefreshHeader
import com.syvonix.lib.applet.page.view.moremenu.MoreMenuView
import com.syvonix.lib.applet.page.view.webview.JsInterface
import com.syvonix.lib.applet.utils.FinFileResourceUtil
import com.syvonix.uniplugins_mopsdk.R
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestName
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import java.util.Random
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Jobs of an open applet's pages, driven through the service's and the pages' JsInterface. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScriptLogShadow::class])
class PageJobsTest {

    private val run = SampleApplet()

    @get:Rule
    val testName = TestName()

    /** The sample applet; the tabBar tests serve it with a tab bar over its two pages. */
    @Before
    fun setUp() {
        // The config lambda adds TAB_BAR to the applet's config; other tests pass null and keep
        // the plain configuration.
        run.start(if (testName.methodName.startsWith("tabBar")) { config -> config.put("tabBar", JSONObject(TAB_BAR)) } else null)
        run.open()
    }

    @After
    fun tearDown() = run.stop()

    /**
     * Returns invokeHandler's direct result, which may be null, after idling.
     */
    private fun service(event: String, params: String = "{}", callbackId: String = "50"): String? =
        run.serviceJs.invokeHandler(event, params, callbackId).also { run.idle() }

    private fun page(event: String, params: String = "{}", callbackId: String = "60") {
        run.pageJs.invokeHandler(event, params, callbackId)
        run.idle()
    }

    /**
     * Waits for, then returns, the newest answer for callbackId. The trailing comma keeps id "5"
     * from matching "invokeCallbackHandler(50,".
     */
    private fun answer(scripts: List<String>, callbackId: String): String {
        TestSdk.waitFor { scripts.any { it.contains("invokeCallbackHandler($callbackId,") } }
        return scripts.last { it.contains("invokeCallbackHandler($callbackId,") }
    }

    private inline fun <reified T : View> View.find(): List<T> = findAll(this, T::class.java)

    /**
     * Depth-first over the tree. A view that matches is returned without searching its own
     * children.
     */
    private fun <T : View> findAll(view: View, type: Class<T>): List<T> = when {
        type.isInstance(view) -> listOf(type.cast(view))
        view is ViewGroup -> (0 until view.childCount).flatMap { findAll(view.getChildAt(it), type) }
        else -> emptyList()
    }

    /**
     * All text currently shown in the page's TextViews, used to check titles, labels and badges.
     */
    private fun texts(): List<String> = run.page.find<TextView>().map { it.text.toString() }

    @Test
    fun bridgeCallIsAnsweredAsJavaScript() {
        service("getSystemInfo", callbackId = "5")

        val script = answer(run.serviceScripts, "5")
        // The answer is JavaScript calling the bridge's callback with a JSON object that includes
        // screen metrics.
        assertTrue(script, script.startsWith("javascript:FinChatJSBridge.invokeCallbackHandler(5,{") && script.contains("\"screenWidth\""))
    }

    @Test
    fun unknownApiIsAnsweredWithFailure() {
        service("noSuchApi", callbackId = "6")

        assertTrue(answer(run.serviceScripts, "6").contains("noSuchApi:fail"))
    }

    @Test
    fun routesNavigateRedirectAndBack() {
        service("navigateTo", "{\"url\":\"pages/detail/detail\"}", "7")
        // navigateTo pushes, so a page now lies below the current one.
        assertTrue(run.container.canGoBack())
        assertTrue(shadowOf(run.page.currentPageCore.pageWebView).lastLoadedUrl.endsWith("pages/detail/detail.html"))

        // A leading slash in the URL is accepted.
        service("redirectTo", "{\"url\":\"/pages/index/index\"}", "8")
        assertTrue(shadowOf(run.page.currentPageCore.pageWebView).lastLoadedUrl.endsWith("pages/index/index.html"))

        service("navigateBack", "{\"delta\":1}", "9")
        // redirectTo replaced the top page rather than pushing, so one step back leaves a single
        // page.
        assertFalse(run.container.canGoBack())
        assertTrue(answer(run.serviceScripts, "9").contains("navigateBack:ok"))
        assertTrue(run.page.pagePath.startsWith("pages/index/index"))
    }

    @Test
    fun reLaunchLeavesOnlyTheNewPage() {
        service("navigateTo", "{\"url\":\"pages/detail/detail\"}", "7")
        service("navigateTo", "{\"url\":\"pages/index/index\"}", "8")

        // Two pushes are stacked before reLaunch, which must clear them all and keep the query in
        // the loaded URL.
        service("reLaunch", "{\"url\":\"pages/detail/detail?x=9\"}", "9")

        assertFalse(run.container.canGoBack())
        assertTrue(shadowOf(run.page.currentPageCore.pageWebView).lastLoadedUrl.endsWith("pages/detail/detail.html?x=9"))
        // Signals that the page finished loading; the service's DOMContentLoaded must then report
        // openType reLaunch and the query parsed as {"x":"9"}.
        run.pageJs.publishHandler("custom_event_DOMContentLoaded", "{}", "[]")
        run.idle()
        val ready = run.serviceScripts.last { it.contains("'DOMContentLoaded'") }
        assertTrue(ready, ready.contains("\"openType\":\"reLaunch\"") && ready.contains("\"query\":{\"x\":\"9\"}"))
    }

    @Test
    fun navigateBackOnTheFirstPageFails() {
        // The first page has nothing below it to return to.
        service("navigateBack", "{}", "9")

        assertTrue(answer(run.serviceScripts, "9").contains("navigateBack:fail"))
    }

    @Test
    fun navigationBarTitleChanges() {
        service("setNavigationBarTitle", "{\"title\":\"Renamed\"}", "10")

        assertTrue(texts().contains("Renamed"))
        assertTrue(answer(run.serviceScripts, "10").contains("setNavigationBarTitle:ok"))
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun pullDownRefreshStartsAndStops() {
        val refresh = run.page.currentPageCore.finRefreshLayout
        // The tip's 36sp at density 2, in the colour of the page's "dark" text style.
        val tip = run.views(DefaultRefreshHeader::class.java, refresh).single().textView
        // 36 sp at density 2 is 72 px.
        assertEquals(72f, tip.textSize)
        assertEquals(Color.BLACK, tip.currentTextColor)
        service("setBackgroundTextStyle", "{\"textStyle\":\"light\"}", "13")
        // The light text style switches the tip to white.
        assertEquals(Color.WHITE, tip.currentTextColor)
        service("startPullDownRefresh", callbackId = "11")
        assertTrue(refresh.isRefreshing())
        // Starting a refresh from the service also notifies the service with onPullDownRefresh.
        assertTrue(run.serviceScripts.any { it.contains("'onPullDownRefresh'") })

        service("stopPullDownRefresh", callbackId = "12")
        assertFalse(refresh.isRefreshing())
    }

    @Test
    fun webViewComponentLoadsItsSourceAndAnswersItsBridge() {
        // Inserted from the page bridge, so its answer appears among the page scripts.
        page("insertHTMLWebView", "{\"src\":\"https://example.com/\"}", "13")

        val html = run.page.currentPageCore.htmlWebLayout
        assertEquals(View.VISIBLE, html.visibility)
        assertEquals("https://example.com/", shadowOf(html.webView).lastLoadedUrl)
        assertTrue(answer(run.pageScripts, "13").contains("insertHTMLWebView:ok"))

        // The component's WebView exposes its own JsInterface under the name FinChatJSCore.
        val webJs = shadowOf(html.webView).getJavascriptInterface("FinChatJSCore") as JsInterface
        webJs.webInvokeHandler("initPage", "{}", "14")
        run.idle()
        val webScripts = ScriptLogShadow.scripts(html.webView)
        // The answer to initPage names the hosting page's webViewId.
        assertTrue(webScripts.toString(), webScripts.any { it.contains("webInvokeCallbackHandler(14,${run.page.webViewId})") })
    }

    @Test
    fun webViewComponentPageGetsTheBridgeNativeCodeCalls() {
        val webView = run.page.currentPageCore.htmlWebLayout.webView
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks() // loads from now on finish

        page("insertHTMLWebView", "{\"src\":\"https://example.com/\"}", "13")

        // Once the component's page load finishes, native code injects the window.FinChatJSBridge
        // object into it.
        assertTrue(ScriptLogShadow.scripts(webView).any { it.contains("window.FinChatJSBridge = {subscribeHandler:") })
    }

    @Test
    fun webViewComponentWithoutSourceFails() {
        page("insertHTMLWebView", "{}", "15")

        assertTrue(answer(run.pageScripts, "15").contains("insertHTMLWebView:fail"))
    }

    @Test
    fun webViewComponentDownloadFromABlobLinkIsSkipped() {
        page("insertHTMLWebView", "{\"src\":\"https://example.com/\"}", "13")
        val html = run.page.currentPageCore.htmlWebLayout
        // Storage permissions are granted first so the download runs without a permission request.
        shadowOf(run.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

        // A blob: link with content type application/pdf; after confirming the dialog no
        // DownloadManager request may be queued.
        shadowOf(html.webView).downloadListener.onDownloadStart("blob:https://x/1", "ua", "", "application/pdf", 0)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        run.idle()

        val downloads = run.app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        assertEquals(0, shadowOf(downloads).requestCount)
    }

    @Test
    fun webViewComponentLoadErrorIsReportedOnceWithItsDescription() {
        page("insertHTMLWebView", "{\"src\":\"https://example.com/\"}", "13")
        val webView = run.page.currentPageCore.htmlWebLayout.webView
        // A main-frame request for the component's own source.
        val request = object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse("https://example.com/")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val error = object : WebResourceError() {
            // -2 is the code WebViewClient names ERROR_HOST_LOOKUP.
            override fun getErrorCode() = -2
            override fun getDescription(): CharSequence = "net::ERR_NAME_NOT_RESOLVED"
        }

        shadowOf(webView).webViewClient.onReceivedError(webView, request, error)
        run.idle()

        // Exactly one onWebviewError reaches the service, carrying the error's description.
        val errors = run.serviceScripts.filter { it.contains("'onWebviewError'") }
        assertEquals(errors.toString(), 1, errors.size)
        assertTrue(errors[0], errors[0].contains("net::ERR_NAME_NOT_RESOLVED"))
    }

    @Test
    fun scrollCoverTapIsSentWhenTheDownEventObjectIsReused() {
        // A 50 by 50 scroll cover with viewId s1 placed at the page's top left.
        page("insertScrollView", "{\"viewId\":\"s1\",\"position\":{\"left\":0,\"top\":0,\"width\":50,\"height\":50}}", "16")
        val cover = run.page.find<CoverScrollView>().first()
        val time = SystemClock.uptimeMillis()

        val down = MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 5f, 5f, 0)
        cover.onTouchEvent(down)
        // Changing the down event after it was handled stands in for the system reusing the
        // object. The tap must still be sent, with the 1-pixel move staying within tap range.
        down.setLocation(200f, 200f)
        cover.onTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, 6f, 6f, 0))
        cover.onTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, 6f, 6f, 0))
        run.idle()

        assertTrue(run.pageScripts.any { it.contains("'custom_event_onCoverViewTapEvent'") && it.contains("\"viewId\":\"s1\"") })
    }

    @Test
    fun coverViewIsInsertedAndRemoved() {
        page("insertTextView", "{\"viewId\":\"c1\",\"label\":{\"content\":\"Covered\"},\"position\":{\"left\":0,\"top\":0,\"width\":50,\"height\":20}}", "16")
        assertTrue(texts().contains("Covered"))
        // The cover's label is visible among the page's texts.
        assertTrue(answer(run.pageScripts, "16").contains("insertTextView:ok"))

        page("removeTextView", "{\"viewId\":\"c1\"}", "17")
        assertFalse(texts().contains("Covered"))
    }

    @Test
    fun keyboardAccessoryIsInsertedUpdatedAndRemoved() {
        page("insertKeyboardAccessory", "{\"id\":\"k1\",\"inputId\":1}", "18")
        assertTrue(answer(run.pageScripts, "18").contains("insertKeyboardAccessory:ok"))

        // Only k1 was inserted, so updating an accessory with id "other" fails.
        page("updateKeyboardAccessory", "{\"id\":\"other\",\"inputId\":1}", "19")
        assertTrue(answer(run.pageScripts, "19").contains("updateKeyboardAccessory:fail"))

        page("removeKeyboardAccessory", "{\"id\":\"k1\",\"inputId\":1}", "20")
        assertTrue(answer(run.pageScripts, "20").contains("removeKeyboardAccessory:ok"))
    }

    @Test
    fun zipEntryIsServedFromPositionToItsEnd() {
        val text = "hello, zip entry"
        // Random text compresses to over 64 KB, more than one read of the inflater gives.
        val random = Random(7)
        // 120,000 characters drawn from a 40-character alphabet with a fixed seed, so the entry is
        // large and the same on every run.
        val large = String(CharArray(120_000) { "abcdefghijklmnopqrstuvwxyz0123456789 .,\n"[random.nextInt(40)] })
        // Writes pack.zip with a short entry and a large one into the applet's temp file area,
        // where the resource URL below finds it.
        ZipOutputStream(FinFileResourceUtil.getTempFinFile(run.activity, "pack.zip").outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("a.txt"))
            zip.write(text.toByteArray())
            zip.putNextEntry(ZipEntry("large.txt"))
            zip.write(large.toByteArray())
        }
        // Reads an entry through the finfile resource URL; path names the entry, position the
        // start offset, and encoding utf8 decodes it.
        fun read(query: String) = FinFileResourceUtil.getFinFileResource(run.activity,
            "https://pack.zip?_type=finfile&event=readZipEntry&encoding=utf8&$query")!!.data.readBytes().toString(Charsets.UTF_8)

        // position=1 skips the first character: the result is "ello, zip entry".
        assertEquals(text.substring(1), read("path=a.txt&position=1"))
        // Without position the whole entry comes back, even though it takes more than one inflater
        // read.
        assertEquals(large, read("path=large.txt"))
    }

    private fun openMoreMenu(): RecyclerView {
        // Clicking the navigation bar's more button shows the more menu.
        run.page.find<NavigationBar>().first().findViewById<View>(R.id.btn_more).performClick()
        run.idle()
        val menu = run.page.find<MoreMenuView>().first()
        assertEquals(View.VISIBLE, menu.visibility)
        val list = menu.find<RecyclerView>().first()
        // A RecyclerView only creates its item views during layout, so the list is measured and
        // laid out at 320 by 400 by hand.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 320, 400)
        return list
    }

    /**
     * Finds the TextView with the title and climbs to the RecyclerView's direct child, its row, so
     * the click lands on the whole row.
     */
    private fun RecyclerView.click(title: String) {
        find<TextView>().first { it.text == title }.let { text ->
            var view: View = text
            while (view.parent !== this) view = view.parent as View
            view.performClick()
        }
        run.idle()
    }

    @Test
    fun moreMenuShareAsksTheServiceForThePagesMessage() {
        openMoreMenu().click(run.activity.getString(R.string.fin_applet_more_menu_share))

        val script = run.serviceScripts.last { it.contains("'onShareAppMessage'") }
        // Slashes in the path are JSON-escaped, and the script ends with the current page's
        // webViewId as the last argument.
        assertTrue(script, script.contains("\"path\":\"pages\\/index\\/index\"") && script.endsWith(",${run.page.webViewId})"))
    }

    @Test
    fun moreMenuFeedbackOpensTheFeedbackPage() {
        openMoreMenu().click(run.activity.getString(R.string.fin_applet_more_menu_feedback_and_complaint))

        val intent = shadowOf(run.app).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, intent.component!!.className)
        // The feedback page URL in the intent's extras names the applet's appId.
        assertTrue(intent.extras.toString().contains("/mop/scattered-page/#/feedback?appId=sampleapplet01"))
    }

    @Test
    fun tabBarSwitchTabShowsTheTabPage() {
        // The labels come from TAB_BAR.
        assertTrue(texts().containsAll(listOf("Home", "More")))

        service("switchTab", "{\"url\":\"pages/detail/detail\"}", "21")

        assertTrue(answer(run.serviceScripts, "21").contains("switchTab:ok"))
        // The page core's path may end in .html, which is stripped before comparing.
        assertEquals("pages/detail/detail", run.page.currentPageCore.path.removeSuffix(".html"))
        assertTrue(shadowOf(run.page.currentPageCore.pageWebView).lastLoadedUrl.endsWith("pages/detail/detail.html"))
    }

    @Test
    fun tabBarBadgeAndVisibilityChange() {
        // Index 1 is the "More" tab; its badge text 7 is shown on the page.
        service("setTabBarBadge", "{\"index\":1,\"text\":\"7\"}", "22")
        assertTrue(texts().contains("7"))

        service("hideTabBar", "{}", "23")
        assertEquals(View.GONE, run.page.find<TabBar>().first().visibility)
    }

    companion object {
        /**
         * Two tabs, one for each page of the sample applet, so switchTab can move between them.
         */
        private const val TAB_BAR = """{"list": [{"pagePath": "pages/index/index", "text": "Home"},
                                   {"pagePath": "pages/detail/detail", "text": "More"}]}"""
    }
}
