/*
 * Tests the layer under the store client with Robolectric. AppletStore and UsedAppletStore write
 * files under finapplet/store in the app's files directory, and tests read those files back raw to
 * check that names and ids are not there in plain text. It also encrypts a payload the way the
 * server does and decrypts it through EncryptInfo. toFinApplet is checked mapping store JSON into
 * FinApplet records against an AppletStore holding cached local state. Last, FinAppClient.init is
 * checked to reject a key SdkKeyDecoder cannot decode.
 */
package com.syvonix.lib.applet.store

import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.core.sdkkey.SdkKeyDecoder
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.db.entity.UsedApplet
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.rest.model.EncryptInfo
import com.syvonix.lib.applet.rest.model.FinStoreApp
import com.syvonix.lib.applet.rest.model.GrayAppletVersionBatchResp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/** The rules under the store: local stores, the encrypted server payload, the store record's mapping, the licence. */
@RunWith(RobolectricTestRunner::class)
class StoreLayerTest {

    private val app = RuntimeEnvironment.getApplication()
    private val apiUrl = "http://store.test"

    /**
     * Only the id and the local usage fields vary; the fixed name "Secret Name" lets the disk
     * checks look for plain text.
     */
    private fun applet(id: String, timeLastUsed: Long = 0, numberUsed: Int = 0, path: String = "", hashcode: String? = null) =
        FinApplet(
            id = id, codeId = null, name = "Secret Name", appletType = "release", icon = null, description = null,
            url = null, developer = null, developerStatus = 1, groupId = null, groupName = null, path = path,
            version = "1.0.0", versionDescription = "", sequence = 1, inGrayRelease = false, fileMd5 = null,
            apiUrl = apiUrl, frameworkVersion = null, packages = null, info = null, timeLastUsed = timeLastUsed,
            numberUsed = numberUsed, hashcode = hashcode, isNeedCrt = false, createdBy = null, createdTime = 0
        )

    /**
     * The raw text of a store file, read without going through either store class.
     */
    private fun storeFile(path: String) = File(app.filesDir, "finapplet/store/$path").readText()

    @Test
    fun appletStoreReadsBackAndKeepsNoPlainTextOnDisk() {
        val applet = applet("applet-1", timeLastUsed = 5, numberUsed = 2, path = "/local/applet-1")
        // A second AppletStore instance does the load, so equality proves a round trip through the
        // file, not through a cache.
        AppletStore(app).save(applet)
        // A new store has no memory cache: it reads the file.
        assertEquals(applet, AppletStore(app).load("applet-1"))
        val onDisk = storeFile("applet/applet-1")
        // Neither the name nor the id may appear in the file, so its content is not stored as
        // plain text.
        assertFalse(onDisk.contains("Secret Name") || onDisk.contains("applet-1"))
    }

    @Test
    fun usedAppletStoreKeepsOneRecordPerAppletLastUsedLast() {
        UsedAppletStore(app).apply {
            // Recording "a" a second time replaces its record and moves it to the end: b (time 2,
            // count 1), then a (time 3, count 2).
            recordUsage(applet("a", timeLastUsed = 1, numberUsed = 1))
            recordUsage(applet("b", timeLastUsed = 2, numberUsed = 1))
            recordUsage(applet("a", timeLastUsed = 3, numberUsed = 2))
        }
        assertEquals(listOf(UsedApplet("b", 2, 1), UsedApplet("a", 3, 2)), UsedAppletStore(app).loadAll())
        val onDisk = storeFile("usedapplet/data")
        // Neither a field name nor the quoted id appears, so the record list is not stored as
        // plain JSON.
        assertFalse(onDisk.contains("timeLastUsed") || onDisk.contains("\"a\""))
    }

    @Test
    fun encryptInfoDecryptsTheServersPayload() {
        val secret = "stand-in-sdk-secret"
        val plain = """{"data":{"succDataList":[{"appId":"applet-1","developerStatus":1}]},"uuid":"u-1"}"""
        // CipherUtils's scheme: AES/ECB/PKCS5Padding, key = UTF-8 bytes of md5hex(secret), Base64.
        val key = MessageDigest.getInstance("MD5").digest(secret.toByteArray()).joinToString("") { "%02x".format(it) }
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding").apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(key.toByteArray(), "AES")) }
        val payload = Base64.getEncoder().encodeToString(cipher.doFinal(plain.toByteArray()))

        // decryptInfo gets only the secret and the target class, so it must derive the same key
        // from the secret.
        val info = EncryptInfo<GrayAppletVersionBatchResp>(payload).decryptInfo(secret, GrayAppletVersionBatchResp::class.java)
        assertEquals("u-1", info.uuid)
        assertEquals("applet-1", info.data.succDataList!!.single().appId)
    }

    /**
     * A store record with a relative logo path; the sourceFile entry given by each test is spliced
     * into customData.
     */
    private fun storeApp(sourceFile: String) = gSon.fromJson(
        """{"appId":"applet-1","name":"Applet","sequence":3,"developerStatus":1,"logo":"/logo.png",
           "customData":{"sourceFile":[$sourceFile]}}""", FinStoreApp::class.java)

    @Test
    fun toFinAppletResolvesRelativeUrlsAndKeepsCachedLocalState() {
        val store = AppletStore(app)
        store.save(applet("applet-1", timeLastUsed = 100, numberUsed = 4, path = "/local/applet-1", hashcode = "h-cached"))

        val applet = storeApp("""{"url":"/files/applet-1.zip","fileMd5":"m"}""").toFinApplet(store, "release", apiUrl)
        assertEquals("$apiUrl/files/applet-1.zip", applet.url)
        assertEquals("$apiUrl/logo.png", applet.icon)
        // Path, last-use time, use count and hashcode come from the record cached under the same
        // id; sequence 3 comes from the store JSON.
        assertEquals(listOf("/local/applet-1", 100L, 4, "h-cached", 3),
            listOf(applet.path, applet.timeLastUsed, applet.numberUsed, applet.hashcode, applet.sequence))
    }

    @Test
    fun toFinAppletKeepsAbsoluteUrlAndLeavesAMissingOneNull() {
        val store = AppletStore(app)
        assertEquals("https://cdn.test/a.zip",
            storeApp("""{"url":"https://cdn.test/a.zip"}""").toFinApplet(store, "release", apiUrl).url)
        val noUrl = storeApp("""{"fileMd5":"m"}""").toFinApplet(store, "release", apiUrl)
        // No URL in the source file gives null; with nothing cached for applet-1 in this store,
        // path is empty.
        assertNull(noUrl.url)
        assertEquals("", noUrl.path)
        val packaged = storeApp("""{"packages":[{"fileUrl":"https://cdn.test/p.zip"},{"fileUrl":"/p2.zip"}]}""")
            .toFinApplet(store, "release", apiUrl)
        // Each package's fileUrl follows the same rule: the absolute one is kept, "/p2.zip" gets
        // the apiUrl in front.
        assertEquals(listOf("https://cdn.test/p.zip", "$apiUrl/p2.zip"), packaged.packages!!.map { it.fileUrl })
    }

    @Test
    fun theSdkKeyIsRefused() {
        val storeConfig = FinStoreConfig("stand-in-sdk-key", "stand-in-sdk-secret", "http://127.0.0.1:9", "",
            FinStoreConfig.API_PREFIX, "", "MD5")
        // The decoder and the config's decodedSdkKey both yield null for this key.
        assertNull(SdkKeyDecoder.decode(storeConfig.sdkKey))
        assertNull(storeConfig.decodedSdkKey)

        var errorCode: Int? = null
        FinAppClient.init(app, FinAppConfig.Builder().setFinStoreConfigs(listOf(storeConfig)).build(), object : FinCallback<Any?> {
            override fun onSuccess(result: Any?) {}
            override fun onError(code: Int, error: String?) { errorCode = code }
            override fun onProgress(status: Int, info: String?) {}
        })
        // The assertion runs right after init, so onError must have been called, with code -1,
        // before init returned.
        assertEquals(-1, errorCode)
        assertFalse(FinAppClient.checkLicense())
    }
}
