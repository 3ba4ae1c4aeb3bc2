/*
 * Tests the SDK's secondary screens under Robolectric: each test builds a screen from the intent
 * its starter would send, then checks the views that screen fills. openApplet starts the applet
 * home screen first, because the about and scope-setting screens read the state it sets up. open
 * records every controller, so tearDown can pause, stop and destroy them all, newest first. Tests
 * that need a store run TestSdk's local server; the others use offlineStore. tearDown also clears
 * FinAppClient's init and licence flags, so the next test starts unlicensed.
 */
package com.syvonix.lib.applet.modules

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.syvonix.lib.applet.TestSdk
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.about.AboutAppletActivity
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletScopeSettingActivity
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.documentviewer.DocumentViewerActivity
import com.syvonix.lib.applet.modules.urlrouter.UrlRouterActivity
import com.syvonix.uniplugins_mopsdk.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import storeserver.StoreServer

/** Each screen outside the core opens from the intent its starter gives it and shows its data. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    /**
     * Robolectric's application, used as the context of every intent built here.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Stays null in tests that never start the local store server; tearDown stops it only when it
     * was set.
     */
    private var server: StoreServer? = null
    /**
     * Holds every controller made through open, so tearDown can close each screen a test opened.
     */
    private val controllers = mutableListOf<ActivityController<out Activity>>()

    @After
    fun tearDown() {
        // Reversed, so the screen opened last is closed first, for example the about screen before
        // the home screen it reads from.
        controllers.asReversed().forEach { it.pause().stop().destroy() }
        server?.stop()
        // FinAppClient is a singleton object, so its flags outlive one test. isLicensed is private
        // and can only be reset through reflection.
        FinAppClient.initSuccess = false
        FinAppClient::class.java.getDeclaredField("isLicensed").apply { isAccessible = true }.set(FinAppClient, false)
    }

    /**
     * setup() takes the activity through create, start and resume before get() returns it; the
     * controller is kept for tearDown.
     */
    private fun <T : Activity> open(cls: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(cls, intent).also { controllers += it }.setup().get()

    /**
     * A store config with TestSdk's key and secret and MD5 signing, whose API server is port 9 on
     * the loopback address rather than the test server.
     */
    private fun offlineStore() = FinStoreConfig(TestSdk.SDK_KEY, TestSdk.SDK_SECRET, "http://127.0.0.1:9", "",
        FinStoreConfig.API_PREFIX, "", "MD5")

    /**
     * The applet's home screen in its process, started with the intent FinAppAIDLRouter builds; it
     * sets up FinAppDataSource, which the applet's other screens read.
     */
    private fun openApplet(store: FinStoreConfig, error: Error? = null): FinAppHomeActivity {
        // These values are the ones the screens later show; the loading, about and scope tests
        // compare against them.
        val info = FinAppInfo().apply {
            appId = TestSdk.SAMPLE_APP_ID; appType = "release"; appTitle = "Sample Applet"; appVersion = "1.0.0"
            appVersionDescription = "First version"; groupName = "Sample Group"; finStoreConfig = store
        }
        // The config and the applet info travel as Gson JSON strings under the extra names the
        // home screen reads. A non-null error makes the screen show its failure page instead of
        // loading.
        val intent = Intent(app, FinAppHomeActivity.AppHome0::class.java)
            .putExtra("finAppConfig", gSon.toJson(FinAppConfig.Builder().setFinStoreConfigs(listOf(store)).build()))
            .putExtra("finAppInfo", gSon.toJson(info))
            .putExtra("sessionId", "")
            .putExtra("error", error)
        // Idling the main looper runs the work the screen posted, so the loading page is in its
        // final state before any assertion.
        return open(FinAppHomeActivity.AppHome0::class.java, intent).also { ShadowLooper.idleMainLooper() }
    }

    /**
     * Reads a TextView's text as a String, so the assertions compare plain strings.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun defaultLoadingPageShowsTheAppletTitle() {
        server = TestSdk.startServer()
        // With a live store and no error extra, the loading layout stays up and shows the applet
        // title from the FinAppInfo.
        val page = openApplet(TestSdk.storeConfig(server!!)).finAppletContainer.loadingPage
        assertEquals(View.VISIBLE, page.loadingLayout.visibility)
        assertEquals(View.GONE, page.failureLayout.visibility)
        assertEquals("Sample Applet", page.loadingLayout.text(R.id.tvTitle))
    }

    @Test
    fun defaultFailurePageShowsTheStartError() {
        // Passing an Error hides the loading layout and puts the error's title and message in the
        // failure layout.
        val page = openApplet(offlineStore(), Error("Start failed", "No network")).finAppletContainer.loadingPage
        assertEquals(View.GONE, page.loadingLayout.visibility)
        assertEquals(View.VISIBLE, page.failureLayout.visibility)
        assertEquals("Start failed", page.failureLayout.text(R.id.tvLoadingFailedTitle))
        assertEquals("No network", page.failureLayout.text(R.id.tvLoadingFailed))
    }

    @Test
    fun aboutShowsTheAppletsInfo() {
        // The home screen must be open first: the about screen has no extras and shows the applet
        // info the home screen set up. The error keeps that screen from loading from a store.
        openApplet(offlineStore(), Error("t", "m"))
        val about = open(AboutAppletActivity::class.java, Intent(app, AboutAppletActivity::class.java)).window.decorView
        assertEquals("Sample Applet", about.text(R.id.tvTitle))
        assertEquals("1.0.0", about.text(R.id.tvVersion))
        assertEquals("First version", about.text(R.id.tvVersionDescription))
        assertEquals("Sample Group", about.text(R.id.tvSubjectInfo))
        // The group name is non-empty, so the subject line is shown rather than hidden.
        assertEquals(View.VISIBLE, about.findViewById<View>(R.id.tvSubjectInfo).visibility)
    }

    @Test
    fun scopeSettingListsTheKnownStoredScopes() {
        openApplet(offlineStore(), Error("t", "m"))
        // Stored as a granted request stores them (AppletScopeManager.requestScope).
        AppletScopeManager(app, TestSdk.SAMPLE_APP_ID).apply {
            // getBean returns the known camera scope, which is enabled here as a granted request
            // leaves it.
            updateAppletScope(AppletScopeBean.getBean(app, AppletScopeBean.SCOPE_CAMERA)!!.apply { enable = true })
            // A scope name AppletScopeBean does not know; the list leaves it out, so only the
            // camera row counts toward the expected 1.
            updateAppletScope(AppletScopeBean("scope.unknown", "unknown", "", true))
        }
        // Opened as SettingApi's openSetting opens it.
        val screen = open(AppletScopeSettingActivity::class.java, Intent(app, AppletScopeSettingActivity::class.java))
        // The hint is built from the title in the FinAppInfo given to openApplet.
        assertEquals("Allow Sample Applet to use", screen.window.decorView.text(R.id.tvHint))
        val list = screen.findViewById<RecyclerView>(R.id.rv).adapter!!
        assertEquals(1, list.itemCount)
    }

    @Test
    fun documentViewerOpensWithItsLayout() {
        // Started with no extras; the screen must neither finish at once nor fail to set its
        // single content layout.
        val screen = open(DocumentViewerActivity::class.java, Intent(app, DocumentViewerActivity::class.java))
        assertFalse(screen.isFinishing)
        assertEquals(1, screen.findViewById<ViewGroup>(android.R.id.content).childCount)
    }

    @Test
    fun routerUrlStartsTheApplet() {
        server = TestSdk.startServer()
        // initLicensed leaves the client initialized and licensed, so the router's start of the
        // applet is not refused.
        TestSdk.initLicensed(TestSdk.config(server!!))
        // The appid segment names the applet, and the path query becomes its start page.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("finapplet://applet/appid/${TestSdk.SAMPLE_APP_ID}?path=pages/detail/detail"))
        // The finapplet URL must resolve through the manifest's intent filter to
        // UrlRouterActivity, or no app could open such links.
        assertEquals(UrlRouterActivity::class.java.name,
            app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)

        val router = open(UrlRouterActivity::class.java, intent)
        // The router finishes right after handing the start on.
        assertTrue(router.isFinishing)
        var started: Intent? = null
        // The start arrives asynchronously, so waitFor keeps draining started intents until one
        // targets a home-screen class. startsWith also matches nested classes such as AppHome0,
        // whose names begin with the outer class name.
        TestSdk.waitFor {
            started = generateSequence { shadowOf(app).nextStartedActivity }
                .firstOrNull { it.component?.className?.startsWith(FinAppHomeActivity::class.java.name) == true }
            started != null
        }
        // The router passes the FinAppInfo as JSON, with the URL's path query carried as
        // startParams.pageURL.
        val info = gSon.fromJson(started!!.getStringExtra("finAppInfo"), FinAppInfo::class.java)
        assertEquals(TestSdk.SAMPLE_APP_ID, info.appId)
        assertEquals("pages/detail/detail", info.startParams.pageURL)
    }
}
