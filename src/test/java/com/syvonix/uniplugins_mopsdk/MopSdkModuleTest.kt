/*
 * Unit tests for MopSdkModule, the uni-app module over the applet SDK; each builds a fresh module
 * on a new Robolectric activity. initialize is refused by the licence in every test here, but it
 * still leaves FinAppClient's config and the module's applet handler set, so initialized() is
 * enough for tests of the handler. Several tests follow the key protocol: a request from the SDK
 * reaches a JS callback with a key, and JS answers once through module.onSuccess or onFail with
 * that key. resetClient restores FinAppClient's shared handler and lifecycle callback after each
 * test.
 */
package com.syvonix.uniplugins_mopsdk

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.view.View
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.syvonix.lib.applet.SampleApplet
import com.syvonix.lib.applet.ScriptLogShadow
import com.syvonix.lib.applet.TestSdk
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.handler.NoopAppletHandler
import com.syvonix.lib.applet.ipc.AppletIpcStub
import com.syvonix.lib.applet.ipc.FinAppAIDLService
import com.syvonix.lib.applet.ipc.FinAppProcess
import com.syvonix.lib.applet.ipc.FinAppProcessPool
import com.syvonix.lib.applet.remote.ExtensionApiService
import com.syvonix.lib.applet.rest.model.GrayAppletVersionConfig
import com.syvonix.lib.applet.sdk.api.IAppletHandler
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.feature.uniapp.common.UniModule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MopSdkModuleTest {

    /**
     * Records every payload without printing; one-shot and kept-alive calls are stored alike.
     */
    private class Recorder : UniJSCallback {
        val received = mutableListOf<Any?>()
        override fun invoke(data: Any?) { received += data }
        override fun invokeAndKeepAlive(data: Any?) { received += data }
    }

    private fun module(): MopSdkModule {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        return MopSdkModule().apply { mUniSDKInstance = UniModule.UniSDKInstance(activity) }
    }

    @After
    fun resetClient() {
        FinAppClient.appletHandler = NoopAppletHandler()
        FinAppClient.appletApiManager.setAppletLifecycleCallback(null)
    }

    /** initialize with the given options (the licence refuses; the config and handler stay set). */
    private fun initialized(options: String = """{"sdkKey":"k","sdkSecret":"s","apiServer":"http://127.0.0.1:9"}"""): MopSdkModule =
        module().apply { initialize(JSONObject.parseObject(options), Recorder(), Recorder()) }

    @Test
    fun initializeIsRefusedByTheLicence() {
        val onSuccess = Recorder()
        val onFail = Recorder()
        module().initialize(JSONObject.parseObject(
            """{"sdkKey":"any-key","sdkSecret":"s","apiServer":"http://127.0.0.1:9"}"""), onSuccess, onFail)
        assertTrue(onSuccess.received.isEmpty())
        val error = onFail.received.single() as JSONObject
        // The same code -1 that FinAppClient.init reports for a key it cannot decode.
        assertEquals(-1, error["code"])
        assertEquals("The SDK key is invalid", error["msg"])
    }

    @Test
    fun colourOptionsReachTheConfigAsNumbers() {
        initialized("""{"sdkKey":"k","sdkSecret":"s","apiServer":"http://127.0.0.1:9","uiConfig":{
            "capsuleConfig":{"capsuleBgLightColor":"80123456","capsuleBgDarkColor":""},
            "navHomeConfig":{"bgDarkColor":"ff0000ff"}}}""")
        val ui = FinAppClient.finAppConfig!!.uiConfig
        // The string is read as hex ARGB; 0x80123456 does not fit in a positive Int, so toInt
        // gives the negative value with the same bits.
        assertEquals(0x80123456.toInt(), ui.capsuleConfig.capsuleBgLightColor)
        assertEquals(0x80ffffff.toInt(), ui.capsuleConfig.capsuleBgDarkColor) // empty: the default stays
        assertEquals(0xff0000ff.toInt(), ui.navHomeConfig.bgDarkColor)
    }

    @Test
    fun grayConfigsAndMenuItemsAreTakenAsArrays() {
        val module = initialized()
        val onSuccess = Recorder()
        module.setGrayAppletVersionConfigs(JSONArray.parseArray("""[{"key":"userId","value":"u1"}]"""), onSuccess, Recorder())
        val click = Recorder()
        module.setRegisteredMoreMenuItems(JSONArray.parseArray("""[{"id":"share","title":"Share","image":"","icon":0,"type":"COMMON","isEnable":true}]"""), click)
        // The success callback receives the plain string "success".
        assertEquals(listOf<Any?>("success"), onSuccess.received)
        // The stored configs are returned for any applet id, here "a".
        assertEquals(listOf(GrayAppletVersionConfig("userId", "u1")), FinAppClient.appletHandler.getGrayAppletVersionConfigs("a"))
        val item = FinAppClient.appletHandler.getRegisteredMoreMenuItems("a")!!.single()
        // A click on the registered item is forwarded to the JS callback, whose payload carries
        // the item id.
        FinAppClient.appletHandler.onRegisteredMoreMenuItemClicked("a", "pages/index/index", item.id, item.title, null, AppletAnswer())
        assertEquals("share", (click.received.single() as JSONObject)["menuItemId"])
    }

    /**
     * Records which answer the requesting applet got, in order.
     */
    private class AppletAnswer : IAppletHandler.IAppletCallback {
        val answers = mutableListOf<String>()
        override fun onFailure() { answers += "failure" }
        override fun onSuccess(result: org.json.JSONObject?) { answers += "success $result" }
        override fun onCancel() { answers += "cancel" }
    }

    @Test
    fun theStoredCallbacksKeyReachesJsWhichAnswersWithIt() {
        val module = initialized()
        val js = Recorder()
        module.setGetPhoneNumber(js)
        val first = AppletAnswer()
        val second = AppletAnswer()
        FinAppClient.appletHandler.getPhoneNumber(first)
        // Two requests give two keys, in the order the requests were made.
        FinAppClient.appletHandler.getPhoneNumber(second)
        val keys = js.received.map { (it as JSONObject).getString("key") }
        module.onSuccess(keys[0], JSONObject.parseObject("""{"phoneNumber":"123"}"""))
        module.onSuccess(keys[0], JSONObject.parseObject("""{"phoneNumber":"456"}""")) // a key answers once
        module.onFail(keys[1], null)
        // The second onSuccess with the same key changed nothing, and the other key's onFail
        // reached only its own requester.
        assertEquals(listOf("""success {"phoneNumber":"123"}"""), first.answers)
        assertEquals(listOf("failure"), second.answers)
    }

    @Test
    fun anExtensionApiHandsEventParamsAndKeyToJsAndJsAnswers() {
        val module = module()
        val js = Recorder()
        module.registerExtensionApi("hostEcho", js)
        val replies = mutableListOf<Bundle>()
        // Each reply's data is copied, because the Message may be recycled and cleared once the
        // handler returns.
        val replyTo = Messenger(Handler(Looper.getMainLooper()) { replies += Bundle(it.data); true })
        val service = Robolectric.setupService(ExtensionApiService::class.java)
        val request = Message.obtain(null, ExtensionApiService.MSG_INVOKE, 7, 0).apply {
            data = Bundle().apply {
                putString(ExtensionApiService.KEY_EVENT, "hostEcho")
                putString(ExtensionApiService.KEY_PARAMS, """{"text":"hi"}""")
            }
            this.replyTo = replyTo
        }
        try {
            // The request goes through the service's Messenger; idling the main looper lets the
            // service handle it and call JS.
            Messenger(service.onBind(Intent())).send(request)
            ShadowLooper.idleMainLooper()
            val call = js.received.single() as JSONObject
            assertEquals("hostEcho", call["event"])
            assertEquals("hi", call.getJSONObject("params")["text"])
            // Answering with the call's key sends a reply whose status is OK and whose result is
            // the answer as a JSON string.
            module.onSuccess(call.getString("key"), JSONObject.parseObject("""{"echo":"hi"}"""))
            ShadowLooper.idleMainLooper()
            assertEquals(ExtensionApiService.STATUS_OK, replies.single().getString(ExtensionApiService.KEY_STATUS))
            assertEquals("""{"echo":"hi"}""", replies.single().getString(ExtensionApiService.KEY_RESULT))
        } finally {
            // The extension API manager is global, so the registration is removed even when an
            // assertion fails.
            FinAppClient.extensionApiManager.getRegisteredApis()["hostEcho"]?.let { FinAppClient.extensionApiManager.unregisterApi(it) }
        }
    }

    @Test
    fun onCreateGetsTheAppIdObject() {
        val onCreate = Recorder()
        val none = Recorder()
        module().setAppletLifecycleCallback(none, none, onCreate, none, none, none, none, none)
        val stub = AppletIpcStub(Robolectric.setupService(FinAppAIDLService::class.java))
        val process = FinAppProcess(1, 1, "AppHome0", "appA", "release", "1.0.0", "md5", "store", "1.0.0")
        // currentAppId is read before the register and unregister pair and put back after, so that
        // FinAppProcessPool keeps the value it had before this test.
        val current = FinAppProcessPool::class.java.getDeclaredField("currentAppId").apply { isAccessible = true }
        val previous = current.get(FinAppProcessPool)
        // Registering the process drives the lifecycle callbacks; onCreate's payload is a JSON
        // object holding the appId.
        stub.registerAppletProcess(process)
        stub.unregisterAppletProcess(process)
        current.set(FinAppProcessPool, previous)
        assertEquals("appA", (onCreate.received.single() as JSONObject)["appId"])
    }

    /** The sample applet opened (after uni-app's initialize, which leaves the module's handler in place). */
    private fun withSampleApplet(test: (SampleApplet) -> Unit) {
        // The applet is stopped in finally, so a failed assertion does not leave it running for
        // later tests.
        val applet = SampleApplet()
        try {
            applet.start()
            applet.open()
            test(applet)
        } finally {
            applet.stop()
        }
    }

    @Test
    @Config(shadows = [ScriptLogShadow::class])
    fun thePagesCloseButtonTellsUniApp() {
        val closed = Recorder()
        initialized().setNavigationBarCloseButtonClicked(closed)
        withSampleApplet { applet ->
            applet.page.findViewById<View>(R.id.btn_close).performClick()
            applet.idle()
            assertEquals(listOf<Any?>(TestSdk.SAMPLE_APP_ID), closed.received)
        }
    }

    @Test
    @Config(shadows = [ScriptLogShadow::class])
    fun theUserInfoUniAppSetsReachesTheApplet() {
        val module = initialized()
        withSampleApplet { applet ->
            assertEquals("getUserInfo:fail", applet.call("getUserInfo").getString("errMsg"))
            module.setUserInfo(JSONObject.parseObject("""{"userId":"u1","nickName":"Uni"}"""), Recorder(), Recorder())
            val answer = applet.call("getUserInfo")
            assertEquals("getUserInfo:ok", answer.getString("errMsg"))
            assertEquals("u1", answer.getString("userId"))
        }
    }
}
