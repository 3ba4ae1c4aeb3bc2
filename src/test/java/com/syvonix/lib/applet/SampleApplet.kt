package com.syvonix.lib.applet

import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.os.IBinder
import android.view.View
import android.view.ViewGroup
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.ipc.FinAppAIDLService
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.FinAppletContainer
import com.syvonix.lib.applet.main.error.StartState
import com.syvonix.lib.applet.main.loading.ServiceLoadingState
import com.syvonix.lib.applet.media.video.server.PlayerService
import com.syvonix.lib.applet.page.PageView
import com.syvonix.lib.applet.page.view.webview.JsInterface
import com.syvonix.lib.applet.remote.ExtensionApiService
import com.syvonix.lib.applet.sdk.api.IAppletLifecycleCallback
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import storeserver.StoreServer
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit

/**
 * The sample applet opened as the program opens it: the store-server stand-in, the SDK started behind
 * its licence check, the main process's services bound, the launch intent the main process starts
 * into FinAppHomeActivity.AppHome0, and the service and first page driven through their JsInterface
 * as their WebViews would. Test classes using it run with ScriptLogShadow.
 */
internal class SampleApplet {

    /** What the main process's lifecycle callback heard, as "onCreate:appId". */
    val mainProcessEvents = mutableListOf<String>()

    lateinit var server: StoreServer
    private var dataDir: File? = null
    lateinit var app: Application
    lateinit var controller: ActivityController<FinAppHomeActivity.AppHome0>
    lateinit var playerService: PlayerService
    lateinit var playerBinder: IBinder

    val activity: FinAppHomeActivity get() = controller.get()
    val container: FinAppletContainer get() = activity.finAppletContainer
    val stateManager get() = container.finAppletLoader.finAppletStateManager
    val service get() = container.finAppletLoader.appService
    val page: PageView get() = container.activePage!!
    val pageId: Int get() = page.currentPageCore.pageWebView.getViewId()
    val sourceDir: File get() = File(container.appConfig.getMiniAppSourcePath(activity))

    /** The bridge objects as the WebViews hold them. */
    val serviceJs: JsInterface get() = shadowOf(service).getJavascriptInterface("FinChatJSCore") as JsInterface
    val pageJs: JsInterface get() = shadowOf(page.currentPageCore.pageWebView).getJavascriptInterface("FinChatJSCore") as JsInterface

    /** The scripts evaluated in the service and the current page's WebViews. */
    val serviceScripts: List<String> get() = ScriptLogShadow.scripts(service)
    val pageScripts: List<String> get() = ScriptLogShadow.scripts(page.currentPageCore.pageWebView)
    fun scripts(part: String): List<String> = (serviceScripts + pageScripts).filter { it.contains(part) }

    /** With editAppConfig, the sample applet is served from a copy of the data with its app-config.json edited. */
    fun start(editAppConfig: ((JSONObject) -> Unit)? = null) {
        dataDir = editAppConfig?.let { edit ->
            Files.createTempDirectory("store-data").toFile().also { data ->
                File("stubs/store-server/data").copyRecursively(data)
                val config = File(data, "applets/${TestSdk.SAMPLE_APP_ID}/package/app-config.json")
                config.writeText(JSONObject(config.readText()).also(edit).toString())
            }
        }
        server = dataDir?.let { StoreServer.start(0, it) } ?: TestSdk.startServer()
        app = TestSdk.initLicensed(TestSdk.config(server))
        // The main process's AIDL service (bound by FinAppBaseActivity), the host's extension API service
        // (bound by ApisManager.initialize) and the player service, each for its own intent: the plain
        // setComponentNameAndServiceForBindService sets the one binder every bindService gets.
        bind(Robolectric.buildService(FinAppAIDLService::class.java).create().get())
        bind(Robolectric.buildService(ExtensionApiService::class.java).create().get())
        playerService = Robolectric.buildService(PlayerService::class.java).create().get()
        playerBinder = bind(playerService)
        FinAppClient.appletApiManager.setAppletLifecycleCallback(LifecycleRecorder())
    }

    /** The applet's bindService(Intent(context, cls)) reaches the given service of the main process. */
    private fun bind(service: Service): IBinder {
        val intent = Intent(app, service.javaClass)
        val binder = service.onBind(intent)!!
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(app, service.javaClass), binder)
        return binder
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

    /** The whole cold start: the service starts, the first page loads and reports DOMContentLoaded. */
    fun open() {
        create(launchIntent())
        TestSdk.waitFor(30_000) { stateManager.getState() is ServiceLoadingState }
        serviceJs.invokeHandler("serviceStart", "{}", "1")
        idle()
        serviceJs.invokeHandler("serviceReady", "{}", "2")
        TestSdk.waitFor { container.activePage != null }
        pageJs.publishHandler("custom_event_DOMContentLoaded", "{}", "[]")
        idle()
        check(stateManager.getState() is StartState) { "not started: ${stateManager.getState()}" }
    }

    private var lastId = 100
    private val read = mutableSetOf<Int>()

    /** An asynchronous call as the service makes it; the answer is the JSON the service receives. */
    fun call(name: String, params: String = "{}", timeoutMillis: Long = 10_000): JSONObject =
        answer(callAsync(name, params), timeoutMillis)

    /** Makes the call and returns its callback id without waiting for the answer. */
    fun callAsync(name: String, params: String = "{}"): Int {
        val id = ++lastId
        serviceJs.invokeHandler(name, params, id.toString())
        idle()
        return id
    }

    /** The answer under the callback id, once it comes. */
    fun answer(id: Int, timeoutMillis: Long = 10_000): JSONObject {
        val prefix = "javascript:FinChatJSBridge.invokeCallbackHandler($id,"
        return JSONObject(nextServiceScript(prefix, timeoutMillis).removePrefix(prefix).removeSuffix(")"))
    }

    /** The params of the next event the service receives under that name. */
    fun event(name: String, timeoutMillis: Long = 10_000): JSONObject {
        val prefix = "javascript:FinChatJSBridge.subscribeHandler('$name',"
        return JSONObject(nextServiceScript(prefix, timeoutMillis).removePrefix(prefix).substringBeforeLast(","))
    }

    /** The first service script not read before that starts with prefix (one answer and an event can come in one task). */
    private fun nextServiceScript(prefix: String, timeoutMillis: Long): String {
        var index: Int? = null
        TestSdk.waitFor(timeoutMillis) {
            val scripts = serviceScripts.toList()
            index = scripts.indices.firstOrNull { it !in read && scripts[it].startsWith(prefix) }
            index != null
        }
        read += index!!
        return serviceScripts[index!!]
    }

    /** A synchronous call: the string invokeHandler returns to the service. */
    fun callSync(name: String, params: String = "{}"): JSONObject = JSONObject(serviceJs.invokeHandler(name, params, "0"))

    /** The views of a class in the activity's window. */
    fun <T : View> views(type: Class<T>, root: View = activity.window.decorView): List<T> {
        val found = mutableListOf<T>()
        if (type.isInstance(root)) found.add(type.cast(root))
        if (root is ViewGroup) for (i in 0 until root.childCount) found.addAll(views(type, root.getChildAt(i)))
        return found
    }

    fun idle() {
        repeat(5) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    /** Moves the fake clock. */
    fun advance(millis: Long) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS)
    }

    fun stop() {
        if (this::controller.isInitialized) controller.pause().stop().destroy()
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
