/*
 * Holds one OkHttpClient, built on first access, with 100-second connect, read and write timeouts
 * plus the TLS and cookie-jar settings from the builder extensions.
 */
package com.syvonix.lib.applet.utils

import okhttp3.OkHttpClient
import com.syvonix.lib.applet.util.extension.enableTlsCompat
import com.syvonix.lib.applet.util.extension.setCookieJar
import java.util.concurrent.TimeUnit

class HttpClientHolder {

    private val client by lazy {
        OkHttpClient.Builder()
            .connectTimeout(100L, TimeUnit.SECONDS)
            .readTimeout(100L, TimeUnit.SECONDS)
            .writeTimeout(100L, TimeUnit.SECONDS)
            .enableTlsCompat()
            .setCookieJar()
            .build()
    }

    companion object
}
