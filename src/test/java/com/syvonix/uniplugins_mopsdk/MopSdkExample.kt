/*
 * Walks MopSdkModule through a session as uni-app's JS bridge would drive it, printing what each
 * JS callback receives. The module's uni-app instance wraps a Robolectric activity. initialize is
 * refused by the licence check; TestSdk.initLicensed then sets up the licensed state, so the later
 * calls reach the SDK. The session registers host callbacks, searches and opens applets against
 * TestSdk's local store server, plays an applet asking the host through
 * FinAppClient.appletHandler, and answers those requests with the keys the JS callbacks got.
 * tearDown stops the server and resets FinAppClient's shared handler and lifecycle callback.
 */
package com.syvonix.uniplugins_mopsdk

import android.app.Activity
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.syvonix.lib.applet.TestSdk
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.handler.NoopAppletHandler
import com.syvonix.lib.applet.sdk.api.IAppletHandler
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.feature.uniapp.common.UniModule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import storeserver.StoreServer

/**
 * The example of README: it plays uni-app's part. It creates MopSdkModule on an Activity, calls its
 * methods as uni-app's JS bridge would, and prints what each JS callback receives.
 * Run: mvn -B test -Dtest=MopSdkExample
 */
@RunWith(RobolectricTestRunner::class)
class MopSdkExample {

    /**
     * Kept in a field so tearDown can stop the server even when the test fails partway.
     */
    private var server: StoreServer? = null

    /** A JS callback of uni-app: prints what it receives. */
    private class Js(val name: String) : UniJSCallback {
        /**
         * Every payload, in arrival order; the test reads keys and messages back from it.
         */
        val received = mutableListOf<Any?>()
        override fun invoke(data: Any?) { println("  JS $name <- ${JSONObject.toJSONString(data)}"); received += data }
        /**
         * A kept-alive call is printed and recorded just as a one-shot call is.
         */
        override fun invokeAndKeepAlive(data: Any?) = invoke(data)
    }

    @After
    fun tearDown() {
        server?.stop()
        // FinAppClient's handler and lifecycle callback are global, so the module's handler and
        // callbacks must not reach later tests.
        FinAppClient.appletHandler = NoopAppletHandler()
        FinAppClient.appletApiManager.setAppletLifecycleCallback(null)
    }

    @Test
    fun uniAppDrivesTheModule() {
        // The local val shadows the field; also assigns the field so tearDown sees the server.
        val server = TestSdk.startServer().also { server = it }
        val apiServer = "http://127.0.0.1:${server.port}"
        println("store-server stand-in at $apiServer")
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The module is created directly and given the uni-app instance that uni-app would
        // normally assign to it.
        val module = MopSdkModule().apply { mUniSDKInstance = UniModule.UniSDKInstance(activity) }

        println("initialize (the licence stand-in refuses every sdk key)")
        val initFail = Js("initialize.onFail")
        // The capsule colour is passed as an ARGB hex string, which the module turns into a
        // number.
        module.initialize(JSONObject.parseObject("""{"sdkKey":"${TestSdk.SDK_KEY}","sdkSecret":"${TestSdk.SDK_SECRET}",
            "apiServer":"$apiServer","apiPrefix":"/api/v1/mop/","encryptionType":"MD5",
            "uiConfig":{"capsuleConfig":{"capsuleBgLightColor":"33000000"}}}"""), Js("initialize.onSuccess"), initFail)
        // The failure reaches JS as a JSONObject whose msg field carries the refusal text.
        assertEquals("The SDK key is invalid", (initFail.received.single() as JSONObject)["msg"])

        println("-- from here on, as a passed licence check would leave it (set in this example alone) --")
        // Reuses the config initialize left on FinAppClient even though it was refused.
        TestSdk.initLicensed(FinAppClient.finAppConfig!!)

        println("setUserInfo / setGrayAppletVersionConfigs / setRegisteredMoreMenuItems / host callbacks")
        module.setUserInfo(JSONObject.parseObject("""{"userId":"u1","nickName":"Uni"}"""), Js("setUserInfo.onSuccess"), Js("setUserInfo.onFail"))
        module.setGrayAppletVersionConfigs(JSONArray.parseArray("""[{"key":"userId","value":"u1"}]"""),
            Js("setGrayAppletVersionConfigs.onSuccess"), Js("setGrayAppletVersionConfigs.onFail"))
        val menuClick = Js("onRegisteredMoreMenuItemClicked")
        module.setRegisteredMoreMenuItems(JSONArray.parseArray("""[{"id":"share","title":"Share","image":"","icon":0,"type":"COMMON","isEnable":true}]"""), menuClick)
        val phone = Js("onGetPhoneNumber")
        // Each phone-number request from an applet reaches this callback with a key that JS
        // answers with.
        module.setGetPhoneNumber(phone)
        module.setNavigationBarCloseButtonClicked(Js("onCloseButtonClicked"))
        module.setAppletLifecycleCallback(Js("onInitComplete"), Js("onFailure"), Js("onCreate"), Js("onStart"),
            Js("onResume"), Js("onPause"), Js("onStop"), Js("onDestroy"))
        val ext = Js("extensionApi hostEcho")
        module.registerExtensionApi("hostEcho", ext)

        println("seachApplets {text: sample}")
        val found = Js("seachApplets.onSuccess")
        val searchFail = Js("seachApplets.onFail")
        module.seachApplets(JSONObject.parseObject("""{"apiServer":"$apiServer","text":"sample"}"""), found, searchFail, Js("seachApplets.onProgress"))
        // Waits for either outcome; the result is only printed.
        TestSdk.waitFor { found.received.isNotEmpty() || searchFail.received.isNotEmpty() }

        println("openApplet($apiServer, ${TestSdk.SAMPLE_APP_ID})")
        // The start page is passed in the JSON params; no callback is given here.
        module.openApplet(apiServer, TestSdk.SAMPLE_APP_ID, JSONObject.parseObject("""{"pageURL":"pages/index/index"}"""), null)
        val shadowApp = shadowOf(activity.application)
        // Starting the applet is asynchronous, so the test peeks until a start appears and then
        // takes it.
        TestSdk.waitFor { shadowApp.peekNextStartedActivity() != null }
        val started = shadowApp.nextStartedActivity
        println("  started ${started.component?.className}")

        println("openAppletByQrcode($apiServer/qr/${TestSdk.SAMPLE_APP_ID})")
        val qrDone = Js("openAppletByQrcode.onSuccess")
        val qrFail = Js("openAppletByQrcode.onFail")
        module.openAppletByQrcode("$apiServer/qr/${TestSdk.SAMPLE_APP_ID}", qrDone, qrFail, Js("openAppletByQrcode.onProgress"))
        TestSdk.waitFor { qrDone.received.isNotEmpty() || qrFail.received.isNotEmpty() }

        println("the applet asks the host for a phone number (FinAppClient.appletHandler.getPhoneNumber)")
        val applet = object : IAppletHandler.IAppletCallback {
            override fun onFailure() = println("  applet <- onFailure")
            override fun onSuccess(result: org.json.JSONObject?) = println("  applet <- onSuccess $result")
            override fun onCancel() = println("  applet <- onCancel")
        }
        FinAppClient.appletHandler.getPhoneNumber(applet)
        // The handler forwarded the request to the JS callback with a key; answering onSuccess
        // with that key delivers the phone number to the applet's onSuccess.
        val key = (phone.received.single() as JSONObject).getString("key")
        println("JS answers: onSuccess(key, {phoneNumber})")
        module.onSuccess(key, JSONObject.parseObject("""{"phoneNumber":"13800000000"}"""))

        println("the applet's menu item is clicked; JS answers onFail(key)")
        FinAppClient.appletHandler.onRegisteredMoreMenuItemClicked(TestSdk.SAMPLE_APP_ID, "pages/index/index", "share", null, null, applet)
        // Answering the menu click's key with onFail ends in the applet's onFailure.
        module.onFail((menuClick.received.single() as JSONObject).getString("key"), null)
        println("  handler's menu items: ${FinAppClient.appletHandler.getRegisteredMoreMenuItems(TestSdk.SAMPLE_APP_ID)}")
        println("  handler's gray configs: ${FinAppClient.appletHandler.getGrayAppletVersionConfigs(TestSdk.SAMPLE_APP_ID)}")
        println("  handler's user info: ${FinAppClient.appletHandler.getUserInfo()}")

        println("currentAppletId = '${module.currentAppletId()}'")
        println("callJS to an applet that is not running (null webviewId and param)")
        val callFail = Js("callJS.onFail")
        // The applet named here is not running, so the call is expected to end in onFail, which
        // waitFor waits for.
        module.callJS("notrunning", "hello", null, null, Js("callJS.onSuccess"), callFail, Js("callJS.onProgress"))
        TestSdk.waitFor { callFail.received.isNotEmpty() }
    }
}
