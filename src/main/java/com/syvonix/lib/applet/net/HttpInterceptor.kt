package com.syvonix.lib.applet.net

import com.syvonix.lib.applet.client.FinAppTrace
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Traces each request an applet makes outside the store (its sockets) and the answer's status.
 */
class HttpInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // Only the method and URL are logged, never headers or bodies.
        FinAppTrace.d(TAG, "--> ${request.method()} ${request.url()}")
        // If proceed throws, no "<--" line is logged.
        val response = chain.proceed(request)
        FinAppTrace.d(TAG, "<-- ${response.code()} ${request.url()}")
        return response
    }

    companion object {
        private const val TAG = "HttpInterceptor"
    }
}
