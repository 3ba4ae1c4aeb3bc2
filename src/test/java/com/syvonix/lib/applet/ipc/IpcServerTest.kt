/*
 * Tests the host-process IPC server by calling IFinAppAidlServer as an applet process would, and
 * the host side through FinAppClient.appletApiManager. setUp builds FinAppAIDLService through
 * Robolectric and registers its binder for bindService. It then initialises a licensed SDK and
 * makes ActivityManager report one ":FinApp0" process with PID 4242. AppletSide stands for the
 * applet's FinAppCallback and records what the main process asks of it; Answer records ApiCallback
 * outcomes in order. tearDown clears the host callback and handler and unregisters the process, so
 * state held by FinAppClient does not carry into the next test.
 */
package com.syvonix.lib.applet.ipc

import android.app.ActivityManager
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import com.syvonix.lib.applet.TestSdk
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.modules.common.broadcastPermission
import com.syvonix.lib.applet.rest.model.GrayAppletVersionConfig
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.page.view.moremenu.MoreMenuItem
import com.syvonix.lib.applet.sdk.api.IAppletHandler
import com.syvonix.lib.applet.sdk.api.IAppletLifecycleCallback
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess
import storeserver.StoreServer
import java.io.File

/**
 * The IPC server side in the host process, driven as an applet process drives it: through the
 * IFinAppAidlServer binder that FinAppAIDLRouter binds, with the applet's FinAppCallback registered
 * on it; the host side through FinAppClient.appletApiManager.
 */
@RunWith(RobolectricTestRunner::class)
class IpcServerTest {

    /**
     * PID ties together the FinAppProcess, the process ActivityManager reports and the id
     * AppletSide returns; killing and forgetting a process are checked against it.
     */
    private companion object {
        const val PID = 4242
        const val APP_ID = TestSdk.SAMPLE_APP_ID
    }

    private lateinit var server: StoreServer
    private lateinit var app: Application
    private lateinit var ipc: IFinAppAidlServer
    private val api get() = FinAppClient.appletApiManager
    /**
     * Uses PID and APP_ID, and names the AppHome0 nested class of FinAppHomeActivity as its
     * activity.
     */
    private val process = FinAppProcess(PID, 7, "com.syvonix.lib.applet.main.FinAppHomeActivity\$AppHome0",
            APP_ID, "release", "1.0.0", "md5", "store", "1.0.0")

    /** The applet process's side: records what the main process asks of it and answers. */
    private class AppletSide : FinAppCallback.Stub() {
        // Each call is recorded as one string so a test can compare the whole sequence with a
        // list.
        val calls = mutableListOf<String>()
        override fun getProcessId() = PID
        override fun canHandle(appId: String?) = false
        override fun onAppReady() {}
        // Recorded as "web ..." with the view id, and answered synchronously with "answer of
        // <event>"; callJsAndCustomEventsReachTheApplet relies on that answer.
        override fun invokeApi(p: FinAppProcess?, event: String?, params: String?, viewId: Int, callback: ApiCallback?) {
            calls += "web ${p?.appId} $event $params $viewId"
            callback?.onSuccess("answer of $event")
        }
        override fun requestBitmap(p: FinAppProcess?, callback: BitmapCallback2?) {}
        // Recorded as "service ..." but never answers its callback.
        override fun invokeApiSync(p: FinAppProcess?, event: String?, params: String?, viewId: Int, callback: ApiCallback?) {
            calls += "service ${p?.appId} $event $params"
        }
        override fun registerCallback(p: FinAppProcess?, callback: ApiCallback?) {}
        override fun invokeApiAsync(p: FinAppProcess?, name: String?, params: String?, callback: ApiCallback?) {}
        // A state notification is recorded as "close", which is how closeApplet shows up.
        override fun notifyState(p: FinAppProcess?) {
            calls += "close ${p?.appId}"
        }
        override fun sendEvent(p: FinAppProcess?, activityName: String?) {}
    }

    /**
     * Successes are stored as they are; failures as "fail <code> <message>" and cancellations as
     * "cancel", all in arrival order.
     */
    private class Answer : ApiCallback.ApiCallbackStub() {
        val answers = mutableListOf<String?>()
        override fun onSuccess(result: String?) { answers += result }
        override fun onFail(errorCode: Int, message: String?) { answers += "fail $errorCode $message" }
        override fun onCancel() { answers += "cancel" }
    }

    @Before
    fun setUp() {
        server = TestSdk.startServer()
        app = org.robolectric.RuntimeEnvironment.getApplication()
        // The binder is registered for the service's component before initLicensed, so any
        // bindService made during initialisation gets this binder.
        val binder = Robolectric.buildService(FinAppAIDLService::class.java).create().get().onBind(Intent())
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, FinAppAIDLService::class.java), binder)
        TestSdk.initLicensed(TestSdk.config(server))
        ipc = IFinAppAidlServer.Stub.asInterface(binder)
        // ActivityManager then reports a running process named after the package with ":FinApp0"
        // and with PID.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(
                ActivityManager.RunningAppProcessInfo("${app.packageName}:FinApp0", PID, arrayOf(app.packageName))))
    }

    @After
    fun tearDown() {
        api.setAppletLifecycleCallback(null)
        api.setAppletHandler(null)
        // Unregistering an applet process that was never registered also runs here, since not
        // every test registers one.
        ipc.unregisterAppletProcess(process)
        server.stop()
    }

    /** The applet process registers its callback and reports its process. */
    private fun appletRunning(): AppletSide {
        // The callback is registered before the process is reported.
        val applet = AppletSide()
        ipc.registerSession(applet)
        ipc.registerAppletProcess(process)
        return applet
    }

    /**
     * The router binds the AIDL service by an action and the applet processes' broadcasts need a
     * permission, both named after the running app: the manifest declares them with the host's
     * ${applicationId}, which this build fills with the library's own id.
     */
    @Test
    fun theServiceActionAndBroadcastPermissionFollowTheHostsId() {
        // Pops started services until one has an action ending in ".action.APP_AIDL_SERVER"; first
        // throws if the sequence ends at null without a match.
        val bind = generateSequence { shadowOf(app).nextStartedService }.first { it.action?.endsWith(".action.APP_AIDL_SERVER") == true }
        assertEquals(FinAppAIDLService::class.java.name, app.packageManager.resolveService(bind, 0)!!.serviceInfo.name)
        val manifest = File("src/main/AndroidManifest.xml").readText()
        // The escaped dollar gives the literal text "${applicationId}" used in the manifest.
        val hostId = "\${applicationId}"
        // The running package name in the action is swapped for the placeholder, and the manifest
        // must declare exactly that action.
        assertTrue(manifest.contains("<action android:name=\"${bind.action!!.replace(app.packageName, hostId)}\"/>"))
        assertTrue(manifest.contains("<permission android:name=\"${app.broadcastPermission().replace(app.packageName, hostId)}\""))
    }

    @Test
    fun lifecycleEventsReachTheHostCallback() {
        val events = mutableListOf<String>()
        api.setAppletLifecycleCallback(object : IAppletLifecycleCallback {
            override fun onCreate(appId: String) { events += "create $appId" }
            override fun onInitComplete(appId: String) { events += "initComplete $appId" }
            override fun onResume(appId: String) { events += "resume $appId" }
            override fun onStop(appId: String) { events += "stop $appId" }
            override fun onPause(appId: String) { events += "pause $appId" }
            override fun onStart(appId: String) { events += "start $appId" }
            override fun onDestroy(appId: String) { events += "destroy $appId" }
            override fun onFailure(appId: String, message: String) { events += "failure $appId $message" }
        })
        // As FinAppletContainer and the state classes report them.
        ipc.registerAppletProcess(process)
        // create comes from registerAppletProcess above and destroy from unregisterAppletProcess
        // below, so the expected order runs from create to destroy.
        ipc.notifyAppletStart(APP_ID)
        ipc.notifyAppletResume(APP_ID)
        ipc.notifyAppletInitComplete(APP_ID)
        ipc.notifyAppletPause(APP_ID)
        ipc.notifyAppletStop(APP_ID)
        ipc.notifyAppletFailure(APP_ID, "broken")
        ipc.unregisterAppletProcess(process)
        // Each expected entry is "<event> <appId>", except failure, which also carries its
        // message.
        assertEquals(listOf("create", "start", "resume", "initComplete", "pause", "stop", "failure", "destroy")
                .map { if (it == "failure") "failure $APP_ID broken" else "$it $APP_ID" }, events)
    }

    @Test
    fun reportedProcessIsTheCurrentApplet() {
        ipc.registerAppletProcess(process)
        ipc.notifyAppletResume(APP_ID)
        // The process that last reported resume is the current applet.
        assertEquals(APP_ID, api.getCurrentAppletId())
        assertEquals(PID, api.getFinAppProcessId(APP_ID))
        ipc.unregisterAppletProcess(process)
        // Unregistering the process removes its id.
        assertNull(api.getFinAppProcessId(APP_ID))
    }

    @Test
    fun hostHandlerCallsAreRelayed() {
        val clicked = mutableListOf<String>()
        api.setAppletHandler(object : IAppletHandler {
            override fun getUserInfo() = mapOf("userId" to "u1")
            override fun contact(params: JSONObject) = params.optString("to") == "support"
            override fun feedback(params: Bundle) = true
            override fun shareAppMessage(params: String, bitmap: Bitmap?, callback: IAppletHandler.IAppletCallback) = callback.onCancel()
            override fun onNavigationBarCloseButtonClicked(appId: String) { clicked += "close $appId" }
            override fun getPhoneNumber(callback: IAppletHandler.IAppletCallback) = callback.onSuccess(JSONObject().put("phone", "123"))
            override fun chooseAvatar(callback: IAppletHandler.IAppletCallback) = callback.onFailure()
            override fun getGrayAppletVersionConfigs(appId: String): List<GrayAppletVersionConfig>? = null
            override fun getRegisteredMoreMenuItems(appId: String): List<MoreMenuItem>? = null
            override fun onRegisteredMoreMenuItemClicked(appId: String, path: String, menuItemId: String, finStoreConfig: String?,
                                                         bitmap: Bitmap?, callback: IAppletHandler.IAppletCallback) {
                clicked += "menu $appId $path $menuItemId"
                callback.onSuccess(null)
            }
            override fun launchApp(extraData: String?) = extraData == "go"
        })
        val answer = Answer()
        // userInfo goes through the IPC server to the handler's getUserInfo map.
        assertEquals(mapOf("userId" to "u1"), ipc.userInfo)
        assertTrue(ipc.contact("""{"to":"support"}"""))
        assertTrue(ipc.launchApp("go"))
        // The handler ignores its Bundle and returns true, so null still gives true.
        assertTrue(ipc.feedback(null))
        ipc.getPhoneNumber(answer)
        ipc.chooseAvatar(answer)
        ipc.shareAppMessage("{}", null, answer)
        ipc.onRegisteredMoreMenuItemClicked(APP_ID, "pages/index/index", "m1", null, null, answer)
        ipc.onNavigationBarCloseButtonClicked(APP_ID)
        // In order: getPhoneNumber's JSON, chooseAvatar's onFailure relayed as code -1 with a null
        // message, share's cancel, and the menu item's onSuccess(null) arriving as null.
        assertEquals(listOf("""{"phone":"123"}""", "fail -1 null", "cancel", null), answer.answers)
        assertEquals(listOf("menu $APP_ID pages/index/index m1", "close $APP_ID"), clicked)
    }

    @Test
    fun withoutAHostHandlerTheDefaultsAnswer() {
        // With no handler set, launchApp gives false, userInfo gives null and chooseAvatar fails
        // with -1.
        api.setAppletHandler(null)
        val answer = Answer()
        assertFalse(ipc.launchApp("go"))
        assertNull(ipc.userInfo)
        ipc.chooseAvatar(answer)
        assertEquals(listOf("fail -1 null"), answer.answers)
    }

    @Test
    fun closesAndFinishesApplets() {
        val applet = appletRunning()
        // Closing reaches the applet's notifyState, recorded as "close".
        api.closeApplet(APP_ID)
        assertEquals(listOf("close $APP_ID"), applet.calls)
        api.finishRunningApplet(APP_ID)
        // Finishing kills the registered PID and drops the process id for the applet.
        assertTrue(ShadowProcess.wasKilled(PID))
        assertNull(api.getFinAppProcessId(APP_ID))
    }

    @Test
    fun callJsAndCustomEventsReachTheApplet() {
        val applet = appletRunning()
        var result: String? = null
        // View id 3 is passed through to invokeApi; the answer arrives synchronously from
        // AppletSide, so result is checked without waiting.
        api.callJS(APP_ID, "hostCall", """{"a":1}""", 3, object : FinSimpleCallback<String?>() {
            override fun onSuccess(r: String?) { result = r }
            override fun onError(code: Int, error: String?) { result = "error $code" }
        })
        // A custom event reaches the applet through invokeApiSync as the event "onCustomEvent".
        api.sendCustomEvent(APP_ID, """{"b":2}""")
        assertEquals(listOf("web $APP_ID hostCall {\"a\":1} 3", "service $APP_ID onCustomEvent {\"b\":2}"), applet.calls)
        assertEquals("answer of hostCall", result)
    }

    @Test
    fun callJsToAnAppletNotRunningFails() {
        var code: Int? = null
        api.callJS(APP_ID, "hostCall", "{}", 0, object : FinSimpleCallback<String?>() {
            override fun onSuccess(r: String?) {}
            override fun onError(c: Int, error: String?) { code = c }
        })
        // No applet process is registered, so the call fails; waitFor is given up to 15000 ms
        // before the -1 code is checked.
        TestSdk.waitFor(15_000) { code != null }
        assertEquals(-1, code)
    }
}
