package com.syvonix.lib.applet.api

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import com.syvonix.lib.applet.TestSdk
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.ipc.FinAppAIDLService
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.page.view.webview.JsInterface
import com.syvonix.lib.applet.remote.ExtensionApiService
import com.syvonix.lib.applet.service.AppService
import android.os.IBinder
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import storeserver.StoreServer
import java.io.File

/**
 * The sample applet opened as the program opens it (initLicensed, appletApiManager.startApplet, the
 * started intent into FinAppHomeActivity.AppHome0), its service driven through JsInterface as the
 * service WebView would; shared by the API test classes of this package.
 */
class AppletHarness(dataDir: File = File("stubs/store-server/data")) {
    val server: StoreServer = StoreServer.start(0, dataDir)
    val app: Application = TestSdk.initLicensed(TestSdk.config(server))
    lateinit var controller: ActivityController<FinAppHomeActivity.AppHome0>
    val activity: FinAppHomeActivity get() = controller.get()
    lateinit var service: AppService
    lateinit var js: JsInterface
    private var lastId = 0

    fun open(): AppletHarness {
        // The main process's AIDL service, bound by FinAppBaseActivity, and the host's extension API
        // service, bound by ApisManager.initialize.
        // (Each for its own intent: the plain setComponentNameAndServiceForBindService sets the one
        // binder every bindService gets.)
        bind(FinAppAIDLService::class.java, Robolectric.buildService(FinAppAIDLService::class.java).create().get().onBind(Intent()))
        bind(ExtensionApiService::class.java, Robolectric.buildService(ExtensionApiService::class.java).create().get().onBind(Intent()))
        FinAppClient.appletApiManager.startApplet(app, TestSdk.SAMPLE_APP_ID)
        TestSdk.waitFor { shadowOf(app).peekNextStartedActivity() != null }
        val intent = shadowOf(app).nextStartedActivity
        controller = Robolectric.buildActivity(FinAppHomeActivity.AppHome0::class.java, intent).setup()
        val loader = activity.finAppletContainer.finAppletLoader
        TestSdk.waitFor(30_000) { runCatching { shadowOf(loader.appService).lastLoadedUrl }.getOrNull() != null }
        service = loader.appService
        js = shadowOf(service).getJavascriptInterface(AppService.JS_INTERFACE_NAME) as JsInterface
        js.invokeHandler("serviceStart", "{}", "0")
        ShadowLooper.idleMainLooper()
        js.invokeHandler("serviceReady", "{}", "0")
        TestSdk.waitFor { activity.getCurrentPage() != null }
        // The first page's view.html reports itself loaded, as its WebView would.
        val pageJs = shadowOf(activity.getCurrentPage()!!.currentPageCore.pageWebView)
            .getJavascriptInterface(AppService.JS_INTERFACE_NAME) as JsInterface
        pageJs.publishHandler("custom_event_DOMContentLoaded", "{}", "[]")
        ShadowLooper.idleMainLooper()
        return this
    }

    private fun bind(service: Class<*>, binder: IBinder) {
        val component = ComponentName(app, service)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent().setComponent(component), component, binder)
    }

    /** An asynchronous call as the service makes it; the answer is the JSON the service receives. */
    fun call(name: String, params: String = "{}", timeoutMillis: Long = 10_000): JSONObject =
        answer(callAsync(name, params), timeoutMillis)

    /** Makes the call and returns its callback id without waiting for the answer. */
    fun callAsync(name: String, params: String = "{}"): Int {
        val id = ++lastId
        js.invokeHandler(name, params, id.toString())
        idle()
        return id
    }

    /** The answer under the callback id, once it comes. */
    fun answer(id: Int, timeoutMillis: Long = 10_000): JSONObject {
        val prefix = "javascript:FinChatJSBridge.invokeCallbackHandler($id,"
        val script = pumpUntil(timeoutMillis) { it.startsWith(prefix) }
        return JSONObject(script.removePrefix(prefix).removeSuffix(")"))
    }

    /** The params of the next event the service receives under that name. */
    fun event(name: String, timeoutMillis: Long = 10_000): JSONObject {
        val prefix = "javascript:FinChatJSBridge.subscribeHandler('$name',"
        val script = pumpUntil(timeoutMillis) { it.startsWith(prefix) }
        return JSONObject(script.removePrefix(prefix).substringBeforeLast(","))
    }

    /** Every script the service WebView is given, in order (the test class runs with ScriptRecordingWebView). */
    private val scripts get() = Shadow.extract<ScriptRecordingWebView>(service).scripts
    private val read = mutableSetOf<Int>()
    private val looper get() = shadowOf(Looper.getMainLooper())

    /** Runs the main looper's due tasks. */
    fun idle() {
        while (!looper.isIdle) {
            looper.runOneTask()
        }
    }

    private fun pumpUntil(timeoutMillis: Long, match: (String) -> Boolean): String {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            val index = scripts.indices.firstOrNull { it !in read && match(scripts[it]) }
            if (index != null) {
                read += index
                return scripts[index]
            }
            check(System.currentTimeMillis() < end) { "timed out; scripts: $scripts" }
            if (looper.isIdle) Thread.sleep(10) else looper.runOneTask()
        }
    }

    /** A synchronous call: the string invokeHandler returns to the service. */
    fun callSync(name: String, params: String = "{}"): JSONObject = JSONObject(js.invokeHandler(name, params, "0"))

    /** The views of a class in the activity's window. */
    fun <T : View> views(type: Class<T>, root: View = activity.window.decorView): List<T> {
        val found = mutableListOf<T>()
        if (type.isInstance(root)) found.add(type.cast(root))
        if (root is ViewGroup) for (i in 0 until root.childCount) found.addAll(views(type, root.getChildAt(i)))
        return found
    }

    fun close() {
        controller.pause().stop().destroy()
        server.stop()
    }
}

/** A copy of the store-server data whose sample applet's app-config is edited. */
fun storeDataWith(editAppConfig: (JSONObject) -> Unit): File {
    val dir = kotlin.io.path.createTempDirectory("tapi-store").toFile()
    File("stubs/store-server/data").copyRecursively(dir)
    val configFile = File(dir, "applets/${TestSdk.SAMPLE_APP_ID}/package/app-config.json")
    configFile.writeText(JSONObject(configFile.readText()).also(editAppConfig).toString())
    return dir
}
