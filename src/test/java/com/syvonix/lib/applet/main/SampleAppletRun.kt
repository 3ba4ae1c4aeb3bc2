package com.syvonix.lib.applet.main

import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import com.syvonix.lib.applet.TestSdk
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.ipc.FinAppAIDLService
import com.syvonix.lib.applet.remote.ExtensionApiService
import com.syvonix.lib.applet.main.error.StartState
import com.syvonix.lib.applet.main.loading.ServiceLoadingState
import com.syvonix.lib.applet.page.PageView
import com.syvonix.lib.applet.page.view.webview.JsInterface
import com.syvonix.lib.applet.sdk.api.IAppletLifecycleCallback
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import storeserver.StoreServer
import java.io.File
import java.nio.file.Files

/**
 * The shared setup of the applet-side tests: the store-server stand-in, the SDK started behind its
 * licence check, the main process's AIDL service bound for the applet activity, and the sample
 * applet opened from the launch intent the main process starts, with the service and the first
 * page driven through their JsInterface as their WebViews would.
 */
internal class SampleAppletRun {

    /** What the main process's lifecycle callback heard, as "onCreate:appId". */
    val mainProcessEvents = mutableListOf<String>()

    lateinit var server: StoreServer
    private var dataDir: File? = null
    lateinit var app: Application
    lateinit var controller: ActivityController<FinAppHomeActivity.AppHome0>

    val activity: FinAppHomeActivity get() = controller.get()
    val container: FinAppletContainer get() = activity.finAppletContainer
    val stateManager get() = container.finAppletLoader.finAppletStateManager
    val service get() = container.finAppletLoader.appService
    val page: PageView get() = container.activePage!!

    /** The bridge objects as the WebViews hold them. */
    val serviceJs: JsInterface get() = shadowOf(service).getJavascriptInterface("FinChatJSCore") as JsInterface
    fun pageJs(page: PageView = this.page): JsInterface =
        shadowOf(page.currentPageCore.pageWebView).getJavascriptInterface("FinChatJSCore") as JsInterface

    /** The scripts evaluated in the service and page WebViews (test classes use ScriptLogShadow). */
    val serviceScripts: List<String> get() = ScriptLogShadow.scripts(service)
    fun pageScripts(page: PageView = this.page): List<String> = ScriptLogShadow.scripts(page.currentPageCore.pageWebView)

    /** With appConfig, the sample applet is served with that app-config.json instead of its own. */
    fun start(appConfig: String? = null) {
        server = if (appConfig == null) TestSdk.startServer() else {
            val data = Files.createTempDirectory("store-data").toFile().also { dataDir = it }
            File("stubs/store-server/data").copyRecursively(data)
            File(data, "applets/sampleapplet01/package/app-config.json").writeText(appConfig)
            StoreServer.start(0, data)
        }
        app = TestSdk.initLicensed(TestSdk.config(server))
        bindMainProcessService(FinAppAIDLService::class.java)
        bindMainProcessService(ExtensionApiService::class.java)
        FinAppClient.appletApiManager.setAppletLifecycleCallback(LifecycleRecorder())
    }

    /** The applet's bindService(Intent(context, cls)) reaches the main process's service cls. */
    private fun bindMainProcessService(cls: Class<out Service>) {
        val intent = Intent(app, cls)
        val binder = Robolectric.buildService(cls, intent).create().get().onBind(intent)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(app, cls), binder)
    }

    /** The intent the main process starts for appId. */
    fun launchIntent(appId: String = TestSdk.SAMPLE_APP_ID): Intent {
        FinAppClient.appletApiManager.startApplet(app, appId)
        TestSdk.waitFor { shadowOf(app).peekNextStartedActivity() != null }
        return shadowOf(app).nextStartedActivity
    }

    fun create(intent: Intent) {
        controller = Robolectric.buildActivity(FinAppHomeActivity.AppHome0::class.java, intent).setup()
    }

    /** Cold start up to the service's WebView loading service.html. */
    fun openToService() {
        create(launchIntent())
        TestSdk.waitFor(20_000) { activity.finAppletContainer.finAppletLoader.finAppletStateManager.getState() is ServiceLoadingState }
    }

    /** The whole cold start: the service starts, the first page loads and reports DOMContentLoaded. */
    fun open() {
        openToService()
        serviceJs.invokeHandler("serviceStart", "{}", "1")
        idle()
        serviceJs.invokeHandler("serviceReady", "{}", "2")
        TestSdk.waitFor { container.activePage != null }
        pageJs().publishHandler("custom_event_DOMContentLoaded", "{}", "[]")
        idle()
        check(stateManager.getState() is StartState) { "not started: ${stateManager.getState()}" }
    }

    fun idle() {
        repeat(5) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    fun advance(millis: Long) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS)
    }

    fun stop() {
        if (this::controller.isInitialized) {
            controller.pause().stop().destroy()
        }
        FinAppClient.appletApiManager.setAppletLifecycleCallback(null)
        if (this::server.isInitialized) runCatching { server.stop() }
        dataDir?.deleteRecursively()
    }

    private inner class LifecycleRecorder : IAppletLifecycleCallback {
        override fun onCreate(appId: String) { mainProcessEvents += "onCreate:$appId" }
        override fun onInitComplete(appId: String) { mainProcessEvents += "onInitComplete:$appId" }
        override fun onResume(appId: String) { mainProcessEvents += "onResume:$appId" }
        override fun onStop(appId: String) { mainProcessEvents += "onStop:$appId" }
        override fun onPause(appId: String) { mainProcessEvents += "onPause:$appId" }
        override fun onStart(appId: String) { mainProcessEvents += "onStart:$appId" }
        override fun onDestroy(appId: String) { mainProcessEvents += "onDestroy:$appId" }
        override fun onFailure(appId: String, message: String) { mainProcessEvents += "onFailure:$appId:$message" }
    }
}
