package com.syvonix.lib.applet

import android.app.Application
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInitializer
import com.syvonix.lib.applet.client.FinAppManager
import com.syvonix.lib.applet.client.FinStoreConfig
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import storeserver.StoreServer
import java.io.File

/**
 * Test support: the store-server stand-in on a free loopback port, a config pointing at it, and the
 * SDK started behind its licence check (the licence stand-in refuses every key, so a test sets the
 * state that a passed check leaves, in the test alone).
 */
object TestSdk {
    const val SDK_KEY = "stand-in-sdk-key"
    const val SDK_SECRET = "stand-in-sdk-secret"
    const val SAMPLE_APP_ID = "sampleapplet01"

    fun startServer(): StoreServer = StoreServer.start(0, File("stubs/store-server/data"))

    fun storeConfig(server: StoreServer, encrypt: Boolean = false) = FinStoreConfig(
        SDK_KEY, SDK_SECRET, "http://127.0.0.1:${server.port}", "", FinStoreConfig.API_PREFIX, "", "MD5", encrypt)

    fun config(server: StoreServer, encrypt: Boolean = false): FinAppConfig = FinAppConfig.Builder()
        .setFinStoreConfigs(listOf(storeConfig(server, encrypt)))
        .build()

    /** FinAppClient.init, whose licence check refuses, then the rest of init as a passed check runs it. */
    fun initLicensed(config: FinAppConfig): Application {
        val application = RuntimeEnvironment.getApplication()
        FinAppClient.init(application, config, null)
        setField("isLicensed", true)
        FinAppInitializer().start(application, config, FinAppClient.finAppManager(), true)
        setField("initSuccess", true)
        ShadowLooper.idleMainLooper()
        return application
    }

    /** Runs the main looper until the condition holds (background work and the server answer meanwhile). */
    fun waitFor(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    private fun FinAppClient.finAppManager(): FinAppManager =
        FinAppClient::class.java.getDeclaredField("finAppManager").apply { isAccessible = true }.get(this) as FinAppManager

    private fun setField(name: String, value: Any) {
        FinAppClient::class.java.getDeclaredField(name).apply { isAccessible = true }.set(FinAppClient, value)
    }
}
