package com.syvonix.lib.applet.api

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Vibrator
import android.telephony.TelephonyManager
import android.view.View
import android.widget.TextView
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.interfaces.IApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.page.view.TabBar
import com.syvonix.lib.applet.page.view.NavigationBar
import org.json.JSONObject
import com.syvonix.lib.applet.SampleApplet
import com.syvonix.lib.applet.ScriptLogShadow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

/**
 * The applet APIs that need no network or picker, each driven through JsInterface as the service
 * WebView would, the answer read from the FinChatJSBridge.invokeCallbackHandler script.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScriptLogShadow::class])
class ApiJobsTest {
    private lateinit var applet: SampleApplet

    @Before
    fun setUp() {
        applet = SampleApplet().apply { start(); open() }
    }

    @After
    fun tearDown() {
        applet.stop()
    }

    private fun errMsg(name: String, params: String = "{}") = applet.call(name, params).getString("errMsg")

    @Test
    fun storageSetGetRemoveClearInfoAndSyncForms() {
        assertEquals("setStorage:ok", errMsg("setStorage", """{"key":"a","data":"1"}"""))
        assertEquals("setStorage:fail key is empty", errMsg("setStorage", """{"data":"1"}"""))
        assertEquals("1", applet.call("getStorage", """{"key":"a"}""").getString("data"))
        assertEquals("setStorageSync:ok", applet.callSync("setStorageSync", """{"key":"b","data":{"x":2}}""").getString("errMsg"))
        assertEquals(2, applet.callSync("getStorageSync", """{"key":"b"}""").getJSONObject("data").getInt("x"))
        assertEquals(2, applet.call("getStorageInfo").getJSONArray("keys").length())
        applet.call("removeStorage", """{"key":"a"}""")
        assertEquals("getStorage:fail data not found", errMsg("getStorage", """{"key":"a"}"""))
        applet.callSync("removeStorageSync", """{"key":"b"}""")
        applet.callSync("setStorageSync", """{"key":"c","data":"3"}""")
        assertEquals(1, applet.callSync("getStorageInfoSync").getJSONArray("keys").length())
        applet.call("clearStorage")
        applet.callSync("setStorageSync", """{"key":"d","data":"4"}""")
        applet.callSync("clearStorageSync")
        assertEquals(0, applet.callSync("getStorageInfoSync").getJSONArray("keys").length())
    }

    @Test
    fun systemInfoAsyncAndSync() {
        val info = applet.call("getSystemInfo")
        assertEquals("android", info.getString("platform"))
        assertTrue(info.getInt("screenWidth") > 0)
        assertEquals("getSystemInfoSync:ok", applet.callSync("getSystemInfoSync").getString("errMsg"))
    }

    /** getNetworkType and the onNetworkStatusChange event name the network alike. */
    @Test
    fun networkTypeFollowsTheActiveNetwork() {
        val manager = applet.app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, wifi)
        assertEquals("wifi", applet.call("getNetworkType").getString("networkType"))

        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED))
        val cellular = ShadowNetworkCapabilities.newInstance()
        shadowOf(cellular).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, cellular)
        assertEquals("4g", applet.call("getNetworkType").getString("networkType"))
        applet.app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        applet.idle()
        assertEquals("4g", applet.event("onNetworkStatusChange").getString("networkType"))
    }

    @Test
    fun clipboardSetThenGet() {
        assertEquals("setClipboardData:ok", errMsg("setClipboardData", """{"data":"hello"}"""))
        val clipboard = applet.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("hello", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("hello", applet.call("getClipboardData").getString("data"))
    }

    @Test
    fun vibrateLongReachesTheVibrator() {
        assertEquals("vibrateLong:ok", errMsg("vibrateLong"))
        assertEquals(400L, shadowOf(applet.app.getSystemService(Vibrator::class.java)).milliseconds)
    }

    @Test
    fun screenBrightnessSetGetAndOutOfRange() {
        assertEquals("setScreenBrightness:ok", errMsg("setScreenBrightness", """{"value":0.5}"""))
        assertEquals(0.5f, applet.activity.window.attributes.screenBrightness)
        assertEquals(0.5, applet.call("getScreenBrightness").getDouble("value"), 0.001)
        assertEquals("setScreenBrightness:fail", errMsg("setScreenBrightness", """{"value":2}"""))
    }

    @Test
    fun toastAndLoadingShowOnThePageAndHide() {
        val toast = applet.activity.getCurrentPage()!!.currentPageCore.toastView
        assertEquals("showToast:ok", errMsg("showToast", """{"title":"hi","icon":"none"}"""))
        assertEquals(View.VISIBLE, toast.visibility)
        assertEquals("hideToast:ok", errMsg("hideToast"))
        assertEquals(View.GONE, toast.visibility)
        assertEquals("showLoading:ok", errMsg("showLoading", """{"title":"wait"}"""))
        assertEquals(View.VISIBLE, toast.visibility)
        assertEquals("hideLoading:ok", errMsg("hideLoading"))
        assertEquals(View.GONE, toast.visibility)

        // A text-only toast's long title is not held to the 7-em width of the icon layout.
        val title = List(20) { "long toast title" }.joinToString(" ")
        assertEquals("showToast:ok", errMsg("showToast", """{"title":"$title","icon":"none"}"""))
        val text = toast.findViewById<TextView>(com.syvonix.uniplugins_mopsdk.R.id.toast_text)
        text.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        assertTrue(text.measuredWidth > 0)
        assertTrue(text.measuredWidth > 7 * text.lineHeight + text.totalPaddingLeft + text.totalPaddingRight)
    }

    @Test
    fun showKeyboardAnswers() {
        assertEquals("showKeyboard:ok", errMsg("showKeyboard"))
    }

    @Test
    fun fileCallsFailOnBadBase64AndUnknownEncoding() {
        val path = "finfile://tmp_a.txt"
        assertEquals("writeFile:fail invalid base64 data",
            errMsg("writeFile", """{"filePath":"$path","data":"abcde","encoding":"base64"}"""))
        assertEquals("writeFile:ok", errMsg("writeFile", """{"filePath":"$path","data":"hi"}"""))
        assertEquals("readFile:fail unknown encoding nosuch",
            errMsg("readFile", """{"filePath":"$path","encoding":"nosuch"}"""))
    }

    @Test
    fun modalAnswersTheButtonPressed() {
        val id = applet.callAsync("showModal", """{"title":"T","content":"C"}""")
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        dialog.findViewById<View>(com.syvonix.uniplugins_mopsdk.R.id.dlg_right_btn).performClick()
        val answer = applet.answer(id)
        assertEquals(true, answer.getBoolean("confirm"))
        assertEquals("showModal:ok", answer.getString("errMsg"))
    }

    @Test
    fun navigationBarTitleReachesThePage() {
        assertEquals("setNavigationBarTitle:ok", errMsg("setNavigationBarTitle", """{"title":"New title"}"""))
        val bars = applet.views(NavigationBar::class.java)
        assertTrue(bars.any { bar -> applet.views(TextView::class.java, bar).any { it.text.toString() == "New title" } })
    }

    @Test
    fun tabBarBadgeAndVisibilityReachThePage() {
        // The sample applet again, with a two-page tab bar.
        applet.stop()
        applet = SampleApplet().apply {
            start {
                it.put("tabBar", JSONObject("""{"list":[{"pagePath":"pages/index/index","text":"Home"},
                    {"pagePath":"pages/detail/detail","text":"Detail"}]}"""))
            }
            open()
        }
        // The launch path ("pages/index/index.html") shows the first tab's page.
        val first = applet.activity.getCurrentPage()!!.currentPageCore
        assertEquals("pages/index/index", first.pageWebView.tag)
        assertEquals(View.VISIBLE, first.visibility)
        val tabBar = applet.views(TabBar::class.java).single()
        assertEquals("setTabBarBadge:ok", errMsg("setTabBarBadge", """{"index":1,"text":"3"}"""))
        assertTrue(applet.views(TextView::class.java, tabBar).any { it.text.toString() == "3" })
        assertEquals("hideTabBar:ok", errMsg("hideTabBar"))
        assertEquals(View.GONE, tabBar.visibility)
    }

    @Test
    fun paymentIsAnsweredUnpaid() {
        assertEquals("requestPayment:fail unpaid", errMsg("requestPayment", """{"orderInfo":"x"}"""))
    }

    @Test
    fun authorizeAndSuperviseInfo() {
        assertEquals("authorize:ok", errMsg("authorize", """{"scope":"scope.userLocation"}"""))
        val info = applet.call("getSuperviseInfo")
        assertEquals("getSuperviseInfo:ok", info.getString("errMsg"))
    }

    @Test
    fun hostExtensionApiAnswersAnAppletCall() {
        val api = object : IApi {
            override fun apis() = arrayOf("hostEcho")
            override fun invoke(event: String, param: JSONObject, callback: ICallback) {
                callback.onSuccess(JSONObject().put("echo", param.optString("v")))
            }
        }
        FinAppClient.extensionApiManager.registerApi(api)
        try {
            val answer = applet.call("hostEcho", """{"v":"x"}""")
            assertEquals("x", answer.getString("echo"))
            assertEquals("hostEcho:ok", answer.getString("errMsg"))
            assertEquals("noSuchApi:fail", errMsg("noSuchApi").substringBefore(" "))
        } finally {
            FinAppClient.extensionApiManager.unregisterApi(api)
        }
    }
}
