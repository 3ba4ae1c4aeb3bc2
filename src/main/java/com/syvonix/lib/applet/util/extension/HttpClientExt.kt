package com.syvonix.lib.applet.util.extension

import android.os.Build
import android.util.Log
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient

/**
 * Before Android 5.1 TLS 1.1/1.2 are not on by default: the client then offers the modern and
 * compatible specs explicitly.
 */
fun OkHttpClient.Builder.enableTlsCompat(): OkHttpClient.Builder = apply {
    // Only below API 22; newer versions keep OkHttp's default specs.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
        // CLEARTEXT stays in the list so plain http urls still connect.
        connectionSpecs(listOf(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS, ConnectionSpec.CLEARTEXT))
    }
}

/**
 * Requests share the running applet's cookies (AppletCookieStore).
 */
fun OkHttpClient.Builder.setCookieJar(): OkHttpClient.Builder = cookieJar(AppletCookieStore.getInstance())

/**
 * In debug mode each request and its response code are logged.
 */
fun OkHttpClient.Builder.addHttpLoggingInterceptor(debug: Boolean): OkHttpClient.Builder = apply {
    if (debug) {
        // Added as an application interceptor: one line pair per call, redirects included in it.
        addInterceptor { chain ->
            val request = chain.request()
            Log.d("FinHttp", "--> ${request.method()} ${request.url()}")
            val response = chain.proceed(request)
            Log.d("FinHttp", "<-- ${response.code()} ${request.url()}")
            response
        }
    }
}

/**
 * As above; with [headers] the request's and the response's headers are logged too (OkHttpUtil's
 * debug client).
 */
fun OkHttpClient.Builder.addHttpLoggingInterceptor(debug: Boolean, headers: Boolean): OkHttpClient.Builder = apply {
    if (debug) {
        addInterceptor { chain ->
            val request = chain.request()
            // Headers go on a second line of the same log entry.
            Log.d("FinHttp", "--> ${request.method()} ${request.url()}" + if (headers) "\n${request.headers()}" else "")
            val response = chain.proceed(request)
            Log.d("FinHttp", "<-- ${response.code()} ${request.url()}" + if (headers) "\n${response.headers()}" else "")
            response
        }
    }
}
