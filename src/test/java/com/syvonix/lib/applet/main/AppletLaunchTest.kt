/*
 * Checks how the applet's host activity starts, fails, hot-starts, restarts and reports update
 * checks, using one SampleApplet that setUp starts and tearDown stops. Tests either open the
 * sample applet or create the activity from an altered launch intent. They then inspect the
 * container, the URLs last loaded into the service and page WebViews, and the events logged for
 * the main process. Restarts and update checks happen later or on other threads, so tests move the
 * clock with advance, drain queued work with idle, or poll with waitFor. The last test drives
 * AppletLoader2 directly with stub tasks to see how an exception inside a step is reported.
 */
package com.syvonix.lib.applet.main

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Process
import android.view.View
import com.syvonix.lib.applet.SampleApplet
import com.syvonix.lib.applet.ScriptLogShadow
import com.syvonix.lib.applet.TestSdk
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.domain.check.DomainCheckPage
import com.syvonix.lib.applet.ipc.FinAppProcessPool
import com.syvonix.lib.applet.main.error.FailureState
import com.syvonix.lib.applet.main.launch.AppletLoader2
import com.syvonix.lib.applet.main.launch.Result
import com.syvonix.lib.applet.modules.domain.DomainCheckResult
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** Jobs of the applet's activity: open, failure and not-found, hot start, restart, update notices. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScriptLogShadow::class])
class AppletLaunchTest {

    /**
     * JUnit creates a new test instance per test, so each test gets its own SampleApplet.
     */
    private val run = SampleApplet()

    @Before
    fun setUp() = run.start()

    @After
    fun tearDown() = run.stop()

    @Test
    fun opensFromLaunchIntent() {
        run.open()

        val info = run.container.finAppInfo
        assertEquals("1.0.0", info.frameworkVersion)
        // The package must have been unpacked under the source path the app config resolves, with
        // the start page's HTML in it.
        val source = File(run.container.appConfig.getMiniAppSourcePath(run.activity))
        assertTrue(File(source, "pages/index/index.html").exists())
        // The service WebView loads service.html, while the page WebView loads the start page's
        // HTML.
        assertTrue(shadowOf(run.service).lastLoadedUrl.endsWith("/service.html"))
        assertTrue(shadowOf(run.page.currentPageCore.pageWebView).lastLoadedUrl.endsWith("pages/index/index.html"))
        // Each lifecycle event reaches the main process tagged with the applet id.
        assertTrue(run.mainProcessEvents.containsAll(listOf("onCreate:sampleapplet01", "onStart:sampleapplet01", "onInitComplete:sampleapplet01")))
        // The main process finds the applet's task by the activity's class name.
        assertEquals(FinAppHomeActivity.AppHome0::class.java.name, FinAppProcessPool.getFinAppProcess("sampleapplet01")!!.activityName)
    }

    @Test
    fun launchIntentWithoutAppInfoFinishes() {
        // Without the finAppInfo extra the activity finishes before any onCreate is reported to
        // the main process.
        run.create(run.launchIntent().apply { removeExtra("finAppInfo") })

        assertTrue(run.activity.isFinishing)
        assertTrue(run.mainProcessEvents.none { it.startsWith("onCreate:") })
    }

    @Test
    fun unknownAppletShowsFailure() {
        run.create(run.launchIntent("noSuchApplet"))
        // The failure state is reached asynchronously, so wait for it, then idle so the failure
        // layout gets shown.
        TestSdk.waitFor { run.stateManager.getState() is FailureState }
        run.idle()

        assertEquals(View.VISIBLE, run.container.loadingPage.failureLayout.visibility)
        // The event list is passed as the assertion message, so a failure shows what was logged.
        assertTrue(run.mainProcessEvents.toString(), run.mainProcessEvents.any { it.startsWith("onFailure:noSuchApplet:") })

        // The main process asks whether the applet is still loading before it starts it again: a
        // failed start is not.
        assertFalse(run.container.isLoadingApp("noSuchApplet"))
    }

    @Test
    fun missingPageShowsNotFound() {
        run.open()
        // Navigates to a path the sample package does not contain.
        run.serviceJs.invokeHandler("navigateTo", "{\"url\":\"pages/none/none\"}", "9")
        run.idle()

        val core = run.page.currentPageCore
        // The page WebView's tag still holds the requested path.
        assertTrue(core.pageWebView.tag.toString().startsWith("pages/none/none"))
        assertEquals(View.VISIBLE, core.htmlWebLayout.visibility)
        // The missing page is shown in the html layout, loaded with the URL DomainCheckPage gives
        // for DomainCheckResult.LEGAL.
        assertEquals(DomainCheckPage.getPageUrl(DomainCheckResult.LEGAL), shadowOf(core.htmlWebLayout.webView).lastLoadedUrl)
    }

    @Test
    fun hotStartOpensTheStartPageInTheRunningActivity() {
        run.open()
        // Makes the shadow ActivityManager list the applet's ":FinApp0" process under this pid, so
        // the applet process counts as running.
        val am = run.app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        shadowOf(am).setProcesses(listOf(ActivityManager.RunningAppProcessInfo(
            run.app.packageName + ":FinApp0", Process.myPid(), null)))
        run.advance(2_100) // past the main process's two-second guard against double starts

        // Start params carry a different start page and the query a=1.
        FinAppClient.appletApiManager.startApplet(run.app, TestSdk.SAMPLE_APP_ID, null,
            FinAppInfo.StartParams("pages/detail/detail", "a=1"))
        // The start is issued asynchronously; wait until an activity start is queued, then take
        // it.
        TestSdk.waitFor { shadowOf(run.app).peekNextStartedActivity() != null }
        val intent = shadowOf(run.app).nextStartedActivity
        assertEquals(FinAppHomeActivity.AppHome0::class.java.name, intent.component!!.className)
        // Delivers the intent to the running activity instead of creating a new one, which is what
        // a hot start means here.
        run.controller.newIntent(intent)
        run.idle()

        // The newest onServiceReadyDone script must carry the start params' path; the script
        // itself is the assertion message.
        val script = run.serviceScripts.last { it.contains("'onServiceReadyDone'") }
        assertTrue(script, script.contains("\"path\":\"pages/detail/detail\""))
        assertTrue(shadowOf(run.page.currentPageCore.pageWebView).lastLoadedUrl.endsWith("pages/detail/detail.html"))
    }

    @Test
    fun applyUpdateRestartsTheApplet() {
        run.open()
        run.advance(2_100) // past the main process's two-second guard against double starts
        // applyUpdate arrives from the service bridge with callback id 7.
        run.serviceJs.invokeHandler("applyUpdate", "{}", "7")
        run.idle()
        // The restart is posted with a delay; moving the clock 600 ms and idling lets it run.
        run.advance(600)
        run.idle()

        val intent = shadowOf(run.app).nextStartedActivity
        // Compared by prefix because the started activity may be a numbered subclass such as
        // AppHome0.
        assertTrue(intent.component!!.className.startsWith(FinAppHomeActivity::class.java.name))
        assertTrue(intent.getStringExtra("finAppInfo")!!.contains("sampleapplet01"))
    }

    @Test
    fun failedUpdateCheckIsNotifiedToTheService() {
        run.open()
        // The update manager is requested first; stopping the server then leaves the next update
        // check unable to reach it.
        run.serviceJs.invokeHandler("getUpdateManager", "{}", "8")
        run.idle()
        run.server.stop()

        // Re-delivering the activity's own intent triggers the check. With the server down, the
        // service hears onCheckForUpdate with hasUpdate false.
        run.controller.newIntent(Intent(run.activity.intent))
        TestSdk.waitFor { run.serviceScripts.any { it.contains("'onCheckForUpdate'") } }

        val script = run.serviceScripts.last { it.contains("'onCheckForUpdate'") }
        assertTrue(script, script.contains("\"hasUpdate\":false"))
    }

    @Test
    fun aThrowingLoadStepIsReportedWithItsMessage() {
        // A minimal applet record; the stub info task only returns it.
        val applet = FinApplet(
            id = "a1", codeId = null, name = "A", appletType = "release", icon = null, description = null,
            url = null, developer = null, developerStatus = 1, groupId = null, groupName = null, path = "",
            version = "1.0.0", versionDescription = "", sequence = 1, inGrayRelease = false, fileMd5 = null,
            apiUrl = null, frameworkVersion = null, packages = null, info = null, timeLastUsed = 0,
            numberUsed = 0, hashcode = null, isNeedCrt = false, createdBy = null, createdTime = 0
        )
        // Runs the three steps with the info or the package step throwing; returns what the tasks heard.
        fun load(infoThrows: Boolean): List<String> {
            // heard collects what the failure callbacks receive; worker records the thread the
            // loader ran the steps on.
            val heard = mutableListOf<String>()
            var worker: Thread? = null
            AppletLoader2().setPreGetAppletInfoTask(object : AppletLoader2.Task<Unit, FinApplet, ApiError>() {
                override fun perform(params: Unit): Result<FinApplet, ApiError> {
                    worker = Thread.currentThread()
                    // The exception thrown inside perform must reach onFailure as an ApiError
                    // whose message is "boom", giving "info:boom".
                    if (infoThrows) throw RuntimeException("boom")
                    return Result.success(applet)
                }
                override fun onSuccess(result: FinApplet) {}
                override fun onFailure(error: ApiError) { heard += "info:" + error.getErrorMsg() }
            }).setFrameworkTask(object : AppletLoader2.Task<FinApplet, FrameworkInfo, ApiError>() {
                override fun perform(params: FinApplet): Result<FrameworkInfo, ApiError> = Result.success(FrameworkInfo())
                override fun onSuccess(result: FrameworkInfo) {}
                override fun onFailure(error: ApiError) {}
            }).setAppletTask(object : AppletLoader2.PackageLoadTask() {
                // The package step always throws; this must surface as onPackageReady with ready
                // false and the message "boom".
                override fun loadPackage(params: FinApplet): Result<File, ApiError> = throw RuntimeException("boom")
                override fun onPackageReady(params: FinApplet, ready: Boolean, message: String) { heard += "package:$ready:$message" }
                override fun onSuccess(result: AppletLoader2.MiniAppStats) {}
                override fun onFailure(error: ApiError) {}
            }).start(object : AppletLoader2.LoadListener() {
                override fun onReady(applet: FinApplet, frameworkInfo: FrameworkInfo, stats: AppletLoader2.MiniAppStats) {}
                override fun onFrameworkError(apiError: ApiError) {}
                override fun onAppletError(apiError: ApiError) {}
            })
            // worker stays null until the first step runs, and null?.isAlive == false is false, so
            // this waits for the loader thread to start and then end. idle then runs callbacks
            // posted to the main thread.
            TestSdk.waitFor { worker?.isAlive == false }
            run.idle()
            return heard
        }

        // A failing info step stops the chain, so only the info failure is heard.
        assertEquals(listOf("info:boom"), load(infoThrows = true))
        // With the info step passing, the framework stub succeeds and only the package failure is
        // heard.
        assertEquals(listOf("package:false:boom"), load(infoThrows = false))
    }
}
