/*
 * Tests the host-side applet start API against a local StoreServer that serves a per-test copy of
 * the stub data directory, so a test can rewrite an applet's record on disk. Each test gets a
 * fresh server and a licensed SDK from setUp. It then calls FinAppClient.appletApiManager and
 * reads either the Intent Robolectric recorded as the started activity or what a callback
 * received. Helpers build offline bundles as nested zip archives, with MD5 sums and passwords
 * derived from fixed strings and the applet id. They also reach the IPC service directly to mark
 * an applet as used. nextStart takes exactly one recorded start, so later checks see only starts
 * made after it.
 */
package com.syvonix.lib.applet.client

import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.syvonix.finochat.sdkcore.client.FinoChatSDKCoreClient
import com.syvonix.lib.applet.TestSdk
import com.syvonix.lib.applet.TestSdk.SAMPLE_APP_ID
import com.syvonix.lib.applet.ipc.FinAppAIDLService
import com.syvonix.lib.applet.ipc.IFinAppAidlServer
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.framework.FrameworkManager
import com.syvonix.lib.applet.sdk.model.ParsedAppletInfo
import com.syvonix.lib.applet.sdk.model.SearchAppletRequest
import com.syvonix.lib.applet.sdk.model.SearchAppletResponse
import com.syvonix.lib.applet.sdk.model.StartAppletDecryptRequest
import net.lingala.zip4j.io.outputstream.ZipOutputStream
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.EncryptionMethod
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import storeserver.StoreServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * The host's start jobs behind the licence check, through FinAppClient.appletApiManager against the
 * store-server stand-in (on a copy of its data, so a test can publish a newer package).
 */
@RunWith(RobolectricTestRunner::class)
class AppletStartTest {

    /**
     * A new folder for every test, removed afterwards, so applet.json edits and generated bundles
     * never reach another test.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Holds the copied server data; appletJsonFile and the bundle builders read it, and
     * updateCheck rewrites a record inside it.
     */
    private lateinit var dataDir: File
    private lateinit var server: StoreServer
    private lateinit var config: FinAppConfig
    private lateinit var app: Application
    /**
     * A getter, so each use reads the manager FinAppClient holds at that moment, including after
     * updateCheck initialises the SDK again.
     */
    private val api get() = FinAppClient.appletApiManager
    /**
     * Built from the port the running server reports, because start is given 0 and the test never
     * fixes a port itself.
     */
    private val apiServer get() = "http://127.0.0.1:${server.port}"
    private val gson = Gson()

    @Before
    fun setUp() {
        dataDir = tmp.newFolder("data")
        // Copies the stub data from a path relative to the working directory, so the tests change
        // only the copy and the stub files stay as they are.
        File("stubs/store-server/data").copyRecursively(dataDir)
        server = StoreServer.start(0, dataDir)
        config = TestSdk.config(server)
        // The Application returned here is the one every start and every shadowOf(app) check below
        // uses.
        app = TestSdk.initLicensed(config)
    }

    @After
    fun tearDown() {
        // Stops this test's server; each setUp starts its own on a fresh data copy.
        server.stop()
    }

    /** Records one answer of a callback; await() waits for it. */
    private class Answer<T> : FinSimpleCallback<T>() {
        /**
         * Volatile because the callback can fire on another thread while await polls done from the
         * test thread.
         */
        @Volatile var done = false
        @Volatile var value: T? = null
        @Volatile var code = 0
        @Volatile var error: String? = null
        /**
         * done is written after the payload, so a thread that sees done through the volatile read
         * also sees value or code and error.
         */
        override fun onSuccess(result: T) { value = result; done = true }
        override fun onError(code: Int, error: String?) { this.code = code; this.error = error; done = true }
        /**
         * Returns the Answer itself so a call can chain .await().value; TestSdk.waitFor polls
         * done.
         */
        fun await() = apply { TestSdk.waitFor { done } }
    }

    /**
     * Waits until an activity start is recorded, then pops it, so a second call returns the next
     * start rather than the same one.
     */
    private fun nextStart(): Intent {
        TestSdk.waitFor { shadowOf(app).peekNextStartedActivity() != null }
        return shadowOf(app).nextStartedActivity
    }

    /**
     * The finAppInfo extra is a JSON string and is parsed with Gson into FinAppInfo.
     */
    private fun Intent.appInfo(): FinAppInfo = gson.fromJson(getStringExtra("finAppInfo"), FinAppInfo::class.java)

    /**
     * Null when the start carried no error parcelable.
     */
    private fun Intent.error(): Error? = getParcelableExtra("error")

    /**
     * Lower-case hex with two digits per byte, so a digest always gives 32 characters; a byte of
     * -1 formats as "ff".
     */
    private fun md5(bytes: ByteArray) = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun md5(text: String) = md5(text.toByteArray())

    /**
     * Encrypts with the SDK's own AES key in ECB mode with PKCS5 padding and Base64-encodes the
     * result; the output is what StartAppletDecryptRequest carries and what cryptInfo is later
     * compared with.
     */
    private fun aes(text: String): String {
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(FinoChatSDKCoreClient.AES_KEY, "AES"))
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.toByteArray()))
    }

    /**
     * Builds the archive in memory; with a null password the entries are stored plain, otherwise
     * every entry uses ZIP_STANDARD encryption with that password.
     */
    private fun zip(entries: Map<String, ByteArray>, password: String? = null): ByteArray {
        val bytes = ByteArrayOutputStream()
        // `use` closes the stream, which finishes the archive before toByteArray reads it; bytes
        // taken inside the block would be an incomplete zip.
        ZipOutputStream(bytes, password?.toCharArray()).use { out ->
            entries.forEach { (name, content) ->
                out.putNextEntry(ZipParameters().apply {
                    fileNameInZip = name
                    if (password != null) {
                        isEncryptFiles = true
                        encryptionMethod = EncryptionMethod.ZIP_STANDARD
                    }
                })
                out.write(content)
                out.closeEntry()
            }
        }
        return bytes.toByteArray()
    }

    /**
     * Maps each file's path relative to dir to its bytes, so archives keep the directory layout
     * and skip directory entries.
     */
    private fun filesOf(dir: File) = dir.walkTopDown().filter { it.isFile }
            .associate { it.relativeTo(dir).path to it.readBytes() }

    /** The offline framework bundle: framework.json (its FrameworkInfo) and framework.zip. */
    private fun frameworkBundle(): File {
        val archive = zip(filesOf(File(dataDir, "frameworks/1.0.0")))
        // Shaped like a server response with errcode OK; downMd5 is the digest of the archive
        // built just above, and sequence 1 is what preloadsFrameworkAndAppletFromOfflineBundles
        // later reads back.
        val json = """{"errcode":"OK","error":"","data":{"sdkVer":"1.0.0","sdkPlat":"android","version":"1.0.0",""" +
                """"downUrl":"","downMd5":"${md5(archive)}","sequence":1}}"""
        return File(tmp.root, "framework-offline.zip").apply {
            // The outer bundle is encrypted with the MD5 hex of the fixed string
            // "miniprogramframework"; its inner framework.zip is stored plain.
            writeBytes(zip(mapOf("framework.json" to json.toByteArray(), "framework.zip" to archive), md5("miniprogramframework")))
        }
    }

    /** The offline applet bundle: miniprogram.json (its FinStoreApp) and miniprogram.zip holding app.zip. */
    private fun appletBundle(): File {
        // The MD5 hex of "miniprogram" plus the applet id encrypts both app.zip and the outer
        // bundle; the middle miniprogram.zip has no password.
        val password = md5("miniprogram$SAMPLE_APP_ID")
        val appZip = zip(filesOf(File(dataDir, "applets/$SAMPLE_APP_ID/package")), password)
        // The first sourceFile entry is rewritten so its url and fileMd5 describe the app.zip
        // built here rather than the package in the server data.
        val storeApp = appletJson().apply {
            getAsJsonObject("customData").getAsJsonArray("sourceFile")[0].asJsonObject.apply {
                addProperty("url", "/api/v1/mop/runtime/download/applet/$SAMPLE_APP_ID/1.zip")
                addProperty("fileMd5", md5(appZip))
            }
        }
        // The applet record is wrapped in the same errcode/error/data envelope as the framework
        // record.
        val json = """{"errcode":"OK","error":"","data":$storeApp}"""
        return File(tmp.root, "applet-offline.zip").apply {
            writeBytes(zip(mapOf("miniprogram.json" to json.toByteArray(), "miniprogram.zip" to zip(mapOf("app.zip" to appZip))), password))
        }
    }

    /**
     * A getter, so it always resolves against the current test's dataDir.
     */
    private val appletJsonFile get() = File(dataDir, "applets/$SAMPLE_APP_ID/applet.json")

    private fun appletJson(): JsonObject = JsonParser.parseString(appletJsonFile.readText()).asJsonObject

    /** Preloads the sample applet from offline bundles (the start that follows is taken off). */
    private fun preload() {
        // Passes the local api server and the paths of both freshly built offline bundles.
        api.startApplet(app, apiServer, SAMPLE_APP_ID, null, frameworkBundle().path, appletBundle().path)
        // The start this causes is consumed, so callers only see starts made after preloading.
        nextStart()
    }

    /** The IPC server as an applet process reaches it. */
    private fun appletIpc(): IFinAppAidlServer = IFinAppAidlServer.Stub.asInterface(
            Robolectric.buildService(FinAppAIDLService::class.java).create().get().onBind(Intent()))

    @Test
    fun startsAnAppletById() {
        api.startApplet(app, SAMPLE_APP_ID)
        val intent = nextStart()
        // The launched activity must be one of FinAppHomeActivity's nested AppHome0 to AppHome4;
        // the class name also serves as the failure message.
        assertTrue(intent.component!!.className, intent.component!!.className.matches(Regex(".*\\.main\\.FinAppHomeActivity\\\$AppHome[0-4]")))
        val info = intent.appInfo()
        assertEquals(SAMPLE_APP_ID, info.appId)
        assertEquals("release", info.appType)
        assertEquals(apiServer, info.finStoreConfig.apiServer)
        // The api server has to appear both in the app info's store config and in the first store
        // of the serialised FinAppConfig.
        assertEquals(apiServer, gson.fromJson(intent.getStringExtra("finAppConfig"), FinAppConfig::class.java).finStoreConfigs[0].apiServer)
        assertEquals(FinAppClient.sessionId, intent.getStringExtra("sessionId"))
        assertNull(intent.error())
    }

    @Test
    fun aRepeatedStartWithinTwoSecondsIsDropped() {
        // Two immediate starts of the same applet; only one activity start may be recorded.
        api.startApplet(app, SAMPLE_APP_ID)
        api.startApplet(app, SAMPLE_APP_ID)
        nextStart()
        assertNull(shadowOf(app).peekNextStartedActivity())
    }

    @Test
    fun startFromAnUnconfiguredServerOpensTheAppletWithAnError() {
        // Port 1 on loopback is not the server the config was built from; the applet still opens,
        // with an error extra.
        api.startApplet(app, "http://127.0.0.1:1", SAMPLE_APP_ID, null, null)
        val intent = nextStart()
        assertEquals(SAMPLE_APP_ID, intent.appInfo().appId)
        assertNotNull(intent.error())
    }

    @Test
    fun startsFromADecryptedRequest() {
        // The ciphertext carries the server, applet id and type; the started app info must hold
        // these values, and cryptInfo must equal the ciphertext unchanged.
        val info = aes("""{"apiServer":"$apiServer","appId":"$SAMPLE_APP_ID","type":"release"}""")
        api.startApplet(app, StartAppletDecryptRequest(info))
        val intent = nextStart()
        assertEquals(SAMPLE_APP_ID, intent.appInfo().appId)
        assertEquals("release", intent.appInfo().appType)
        assertEquals(info, intent.appInfo().cryptInfo)
        assertNull(intent.error())
    }

    @Test
    fun undecryptableRequestOpensTheAppletWithAnError() {
        // Plain text that is not valid ciphertext still opens an applet, with the id "undefined"
        // and an error.
        api.startApplet(app, StartAppletDecryptRequest("not encrypted"))
        val intent = nextStart()
        assertEquals("undefined", intent.appInfo().appId)
        assertNotNull(intent.error())
    }

    @Test
    fun startsFromAQrCodeThroughTheServer() {
        val answer = Answer<String>()
        // The QR URL names the applet under /q/ on the local server; the callback answers
        // "success".
        api.startAppletByQrcode(app, "$apiServer/q/$SAMPLE_APP_ID", answer)
        val intent = nextStart()
        assertEquals(SAMPLE_APP_ID, intent.appInfo().appId)
        assertEquals("release", intent.appInfo().appType)
        assertNull(intent.error())
        // Awaited after nextStart, because the callback may arrive only after the activity has
        // been started.
        assertEquals("success", answer.await().value)
    }

    @Test
    fun qrCodeOfAnUnconfiguredServerIsRefused() {
        // Refused with code -1; once the callback has answered, no activity start has been
        // recorded.
        val answer = Answer<String>().also { api.startAppletByQrcode(app, "http://127.0.0.1:1/q/$SAMPLE_APP_ID", it) }.await()
        assertEquals(-1, answer.code)
        assertNull(shadowOf(app).peekNextStartedActivity())
    }

    @Test
    fun searchesApplets() {
        // The keyword "sample" must return exactly the sample applet and nothing else.
        val answer = Answer<SearchAppletResponse>().also { api.searchApplet(SearchAppletRequest(apiServer, "sample"), it) }.await()
        assertEquals(listOf(SAMPLE_APP_ID), answer.value!!.list!!.map { it.appId })
    }

    @Test
    fun searchOnAnUnconfiguredServerFails() {
        val answer = Answer<SearchAppletResponse>().also { api.searchApplet(SearchAppletRequest("http://127.0.0.1:1", "sample"), it) }.await()
        assertEquals(-1, answer.code)
    }

    @Test
    fun parsesAQrCode() {
        // The QR code's own host differs from the api server; the test expects the code
        // samplecode01 to resolve to SAMPLE_APP_ID through the local server.
        val answer = Answer<ParsedAppletInfo>().also { api.parseAppletInfoFromWXQrCode("https://example.com/q/samplecode01", apiServer, it) }.await()
        assertEquals(SAMPLE_APP_ID, answer.value!!.appId)
    }

    @Test
    fun qrCodeNamingNoAppletGivesTheServerError() {
        val answer = Answer<ParsedAppletInfo>().also { api.parseAppletInfoFromWXQrCode("https://example.com/q/nothing", apiServer, it) }.await()
        // The server's status 400 and its message are passed to onError unchanged.
        assertEquals(400, answer.code)
        assertEquals("the QR code names no applet", answer.error)
    }

    @Test
    fun preloadsFrameworkAndAppletFromOfflineBundles() {
        api.startApplet(app, apiServer, SAMPLE_APP_ID, null, frameworkBundle().path, appletBundle().path)
        assertEquals(SAMPLE_APP_ID, nextStart().appInfo().appId)
        val storeName = config.finStoreConfigs[0].storeName
        // The framework is unpacked under the store's framework directory for version 1.0.0, which
        // comes from framework.json.
        assertTrue(File(FrameworkManager.getFrameworkDir(app, storeName, "1.0.0"), "service.html").exists())
        val info = api.getAppletInfo(SAMPLE_APP_ID)!!
        assertEquals("1.0.0", info.frameworkVersion)
        // Version 1.0.0 and sequence 1 come from the bundle JSON written by frameworkBundle and
        // appletBundle.
        assertEquals(1, info.sequence)
        assertTrue(File(api.getAppletSourcePath(app, SAMPLE_APP_ID), "app-config.json").exists())
    }

    @Test
    fun missingOfflineBundlesStillStartTheApplet() {
        // Paths that do not exist still start the applet, but no applet info is stored.
        api.startApplet(app, apiServer, SAMPLE_APP_ID, null, "/no/framework.zip", "/no/applet.zip")
        assertEquals(SAMPLE_APP_ID, nextStart().appInfo().appId)
        assertNull(api.getAppletInfo(SAMPLE_APP_ID))
    }

    @Test
    fun usedAppletsAreListedAndRemoved() {
        preload()
        // Preloading alone does not make an applet used; only recordAppletUsage over IPC does.
        assertTrue(api.getUsedApplets().isEmpty())
        appletIpc().recordAppletUsage(SAMPLE_APP_ID)
        assertEquals(listOf(SAMPLE_APP_ID), api.getUsedApplets().map { it.id })
        assertTrue(api.isUsedApplet(SAMPLE_APP_ID))
        // Removing a used applet also forgets its stored info.
        api.removeUsedApplet(SAMPLE_APP_ID)
        assertTrue(api.getUsedApplets().isEmpty())
        assertNull(api.getUsedApplet(SAMPLE_APP_ID))
        assertNull(api.getAppletInfo(SAMPLE_APP_ID))
    }

    @Test
    fun clearAppletsForgetsEveryApplet() {
        preload()
        appletIpc().recordAppletUsage(SAMPLE_APP_ID)
        // The source path is taken before clearApplets so the test can then check that the
        // directory is gone.
        val source = File(api.getAppletSourcePath(app, SAMPLE_APP_ID))
        api.clearApplets()
        assertTrue(api.getUsedApplets().isEmpty())
        assertFalse(source.exists())
    }

    /** A used applet, a newer package published, then the check that init runs (on WiFi) under storeConfig. */
    private fun updateCheck(storeConfig: FinAppConfig) {
        // Initialises again under the given config, so the preload and the later check both run
        // against that store setup.
        app = TestSdk.initLicensed(storeConfig)
        preload()
        appletIpc().recordAppletUsage(SAMPLE_APP_ID)
        // Raising sequence to 2 in the served record publishes a newer package than the preloaded
        // sequence 1.
        appletJsonFile.writeText(appletJson().apply { addProperty("sequence", 2) }.toString())
        // Reports an active, connected WiFi network through the shadow ConnectivityManager, the
        // condition the check needs.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        // The second initialisation is what runs the update check.
        TestSdk.initLicensed(storeConfig)
        // Passes once the stored info reaches sequence 2, which only the downloaded update can
        // give.
        TestSdk.waitFor { api.getAppletInfo(SAMPLE_APP_ID)?.sequence == 2 }
        // The used applet record must point at a package path that exists on disk.
        assertTrue(File(api.getUsedApplet(SAMPLE_APP_ID)!!.path!!).exists())
    }

    @Test
    fun dailyUpdateCheckDownloadsAndRecordsANewerPackage() {
        updateCheck(config)
    }

    @Test
    fun updateCheckAgainstAnEncryptingStore() {
        // The same flow, but against a store config built with encrypt = true.
        updateCheck(TestSdk.config(server, encrypt = true))
    }
}
