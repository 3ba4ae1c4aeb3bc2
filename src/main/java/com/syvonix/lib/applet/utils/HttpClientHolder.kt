package com.syvonix.lib.applet.utils

import com.syvonix.lib.applet.externallib.okhttp3.OkHttpClient
import com.syvonix.lib.applet.util.extension.enableTlsCompat
import com.syvonix.lib.applet.util.extension.setCookieJar
import java.util.concurrent.TimeUnit

class HttpClientHolder {

    /**
     * Built on first use; all three timeouts are 100 seconds, one per instance of this holder.
     */
    private val client by lazy {
        OkHttpClient.Builder()
            .a(100L, TimeUnit.SECONDS)
            .c(100L, TimeUnit.SECONDS)
            .d(100L, TimeUnit.SECONDS)
            .enableTlsCompat()
            .setCookieJar()
            .a()
    }

    companion object
}
