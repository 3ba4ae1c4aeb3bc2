package com.syvonix.lib.applet.media

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.webkit.ValueCallback
import android.webkit.WebView
import com.syvonix.lib.applet.TestSdk
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.ipc.FinAppAIDLService
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.media.video.server.PlayerService
import com.syvonix.lib.applet.page.PageView2
import com.syvonix.lib.applet.page.view.webview.JsInterface
import com.syvonix.lib.applet.remote.ExtensionApiService
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWebView
import storeserver.StoreServer
import java.io.File

/**
 * The sample applet opened as the program opens it (initLicensed, appletApiManager.startApplet,
 * the started intent into FinAppHomeActivity.AppHome0, serviceStart / serviceReady through the
 * service's JsInterface), with the player service bound; every script a WebView runs is recorded.
 */
internal class MediaApplet {
    lateinit var server: StoreServer
    lateinit var app: Application
    lateinit var controller: ActivityController<FinAppHomeActivity.AppHome0>
    lateinit var playerService: PlayerService
    lateinit var playerBinder: android.os.IBinder
    val activity: FinAppHomeActivity get() = controller.get()
    val page: PageView2 get() = activity.finAppletContainer.getActivePage()!!.currentPageCore
    val pageId: Int get() = page.pageWebView.getViewId()
    lateinit var serviceJs: JsInterface
    val pageJs: JsInterface get() = shadowOf(page.pageWebView).getJavascriptInterface("FinChatJSCore") as JsInterface
    val sourceDir: File get() = File(activity.finAppletContainer.appConfig.getMiniAppSourcePath(activity))

    fun open() {
        RecordingWebView.scripts.clear()
        server = TestSdk.startServer()
        app = TestSdk.initLicensed(TestSdk.config(server))
        bind(FinAppAIDLService::class.java, Robolectric.buildService(FinAppAIDLService::class.java).create().get().onBind(Intent()))
        bind(ExtensionApiService::class.java, Robolectric.buildService(ExtensionApiService::class.java).create().get().onBind(Intent()))
        playerService = Robolectric.buildService(PlayerService::class.java).create().get()
        playerBinder = playerService.onBind(Intent())!!
        bind(PlayerService::class.java, playerBinder)
        FinAppClient.appletApiManager.startApplet(app, TestSdk.SAMPLE_APP_ID)
        TestSdk.waitFor { shadowOf(app).peekNextStartedActivity() != null }
        controller = Robolectric.buildActivity(FinAppHomeActivity.AppHome0::class.java, shadowOf(app).nextStartedActivity).setup()
        val loader = activity.finAppletContainer.finAppletLoader
        TestSdk.waitFor(30_000) { runCatching { shadowOf(loader.appService).lastLoadedUrl }.getOrNull() != null }
        serviceJs = shadowOf(loader.appService).getJavascriptInterface("FinChatJSCore") as JsInterface
        serviceJs.invokeHandler("serviceStart", "{}", "1")
        idle()
        serviceJs.invokeHandler("serviceReady", "{}", "2")
        TestSdk.waitFor { activity.finAppletContainer.getActivePage() != null }
        pageJs.publishHandler("custom_event_DOMContentLoaded", "{}", "[]")
        idle()
    }

    /** Each service's binder for the explicit intent the program binds it with. */
    private fun bind(service: Class<*>, binder: android.os.IBinder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent(app, service), ComponentName(app, service), binder)
    }

    private var lastCallbackId = 100

    /** A call of the service's script, as it makes it; the answer the script's callback gets. */
    fun serviceCall(event: String, params: JSONObject): String {
        val id = ++lastCallbackId
        serviceJs.invokeHandler(event, params.toString(), id.toString())
        var answer: String? = null
        TestSdk.waitFor { answer = scripts("invokeCallbackHandler($id,").firstOrNull(); answer != null }
        return answer!!
    }

    fun idle() {
        repeat(3) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
    }

    fun scripts(part: String): List<String> = RecordingWebView.scripts.filter { it.contains(part) }

    fun close() {
        if (this::controller.isInitialized) controller.pause().stop().destroy()
        if (this::server.isInitialized) server.stop()
    }
}

/** ShadowWebView that keeps every script evaluated, not just the last. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    companion object {
        val scripts: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    }

    @Implementation
    override fun evaluateJavascript(script: String?, callback: ValueCallback<String>?) {
        script?.let { scripts += it }
        super.evaluateJavascript(script, callback)
    }
}
