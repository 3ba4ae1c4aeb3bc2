/*
 * Tests the trial-info screen as a trial QR code opens it. trialScreen AES-encrypts a trial
 * payload with the SDK core's key and hands it to appletApiManager.startApplet. It then takes the
 * two activity starts the SDK makes: the first, carrying appType "trial", creates the screen, and
 * the second is delivered to the running screen as a new intent with the store's answer. setUp
 * starts TestSdk's local store server and initializes a licensed client before every test;
 * tearDown stops the server.
 */
package com.syvonix.lib.applet.modules.store

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.ConnectivityManager
import android.view.View
import android.widget.TextView
import com.google.gson.Gson
import com.syvonix.finochat.sdkcore.client.FinoChatSDKCoreClient
import com.syvonix.lib.applet.TestSdk
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.sdk.model.StartAppletDecryptRequest
import com.syvonix.uniplugins_mopsdk.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import storeserver.StoreServer
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * The trial-info screen as a trial QR start opens it: first with the type, then (onNewIntent on the
 * running screen) with the applet's info from the store or the error.
 */
@RunWith(RobolectricTestRunner::class)
class TrialInfoScreenTest {

    /**
     * Set in setUp; each test gets its own server.
     */
    private lateinit var server: StoreServer
    private lateinit var app: Application

    @Before
    fun setUp() {
        server = TestSdk.startServer()
        app = TestSdk.initLicensed(TestSdk.config(server))
    }

    @After
    fun tearDown() {
        server.stop()
    }

    /**
     * Intents already drained from Robolectric but not yet taken by nextStart, oldest first.
     */
    private val started = mutableListOf<Intent>()

    /** The oldest start not yet taken (Robolectric hands out the newest first). */
    private fun nextStart(): Intent {
        TestSdk.waitFor {
            // nextStartedActivity returns null once no start is left, which ends the sequence.
            // Reversing turns newest-first into oldest-first: if A then B were started,
            // Robolectric yields B, A, and the list becomes A, B.
            started += generateSequence { shadowOf(app).nextStartedActivity }.toList().reversed()
            started.isNotEmpty()
        }
        // Starts drained earlier but not yet taken are returned before any newer one.
        return started.removeAt(0)
    }

    /** A trial start of codeId, as a trial QR code carries it; the screen opened with the type, then given the answer. */
    private fun trialScreen(codeId: String): ActivityController<FinAppletTypeInfoActivity> {
        // The payload is encrypted with AES in ECB mode with PKCS5 padding, keyed with
        // FinoChatSDKCoreClient.AES_KEY, then Base64-encoded.
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(FinoChatSDKCoreClient.AES_KEY, "AES"))
        val info = Base64.getEncoder().encodeToString(cipher.doFinal(
                """{"apiServer":"http://127.0.0.1:${server.port}","codeId":"$codeId","type":"trial"}""".toByteArray()))
        FinAppClient.appletApiManager.startApplet(app, StartAppletDecryptRequest(info))
        val first = nextStart()
        assertEquals("trial", first.getStringExtra("appType"))
        val screen = Robolectric.buildActivity(FinAppletTypeInfoActivity::class.java, first).setup()
        // newIntent hands the second start to the running activity, as onNewIntent would.
        return screen.newIntent(nextStart())
    }

    private fun FinAppletTypeInfoActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun FinAppletTypeInfoActivity.visibility(id: Int) = findViewById<View>(id).visibility

    @Test
    fun showsTheTrialAppletInfo() {
        val screen = trialScreen("samplecode01").get()
        assertEquals("Sample Applet", screen.text(R.id.tvName))
        assertEquals("1.0.0", screen.text(R.id.tvVersion))
        assertEquals(View.VISIBLE, screen.visibility(R.id.rlAppletInfo))
        assertEquals(View.GONE, screen.visibility(R.id.rlError))
    }

    @Test
    fun showsTheErrorOfAnUnknownCode() {
        val screen = trialScreen("nocode").get()
        assertEquals(View.VISIBLE, screen.visibility(R.id.rlError))
        assertEquals(View.GONE, screen.visibility(R.id.rlAppletInfo))
        // Only checks that some error title is shown; its wording is not fixed here.
        assertNotEquals("", screen.text(R.id.tvErrorTitle))
    }

    @Test
    fun withoutANetworkTheScreenShowsTheNetworkError() {
        // With no active network info, the SDK sees no connection and the screen shows its network
        // error instead of asking the store.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val screen = trialScreen("samplecode01").get()
        assertEquals(app.getString(R.string.fin_applet_network_is_not_connected), screen.text(R.id.tvErrorTitle))
        assertEquals(View.VISIBLE, screen.visibility(R.id.rlError))
    }

    @Test
    fun goingOnStartsTheTrialApplet() {
        val screen = trialScreen("samplecode01").get()
        // Clicking next starts the trial applet and finishes this screen.
        screen.findViewById<View>(R.id.btnNext).performClick()
        val info = Gson().fromJson(nextStart().getStringExtra("finAppInfo"), FinAppInfo::class.java)
        assertEquals(TestSdk.SAMPLE_APP_ID, info.appId)
        assertEquals("trial", info.appType)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun aSecondStartReachesTheRunningScreen() {
        // Robolectric does not reuse a running activity for a new start, so the manifest's launch
        // mode is checked instead. Either of these modes sends a second start to the running
        // screen's onNewIntent.
        val launchMode = app.packageManager.getActivityInfo(ComponentName(app, FinAppletTypeInfoActivity::class.java), 0).launchMode
        assertTrue(launchMode == ActivityInfo.LAUNCH_SINGLE_TASK || launchMode == ActivityInfo.LAUNCH_SINGLE_TOP)
    }
}
