package com.syvonix.lib.applet.net

import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.rest.api.STORE_CONFIG_HEADER
import com.syvonix.lib.applet.security.SignUtils
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.Response
import java.util.UUID

/**
 * Turns the store config JSON that each store call carries in [STORE_CONFIG_HEADER] into the
 * request's base URL (apiServer + apiPrefix, for relative routes) and the signed SDK headers.
 * Requests without that header pass unchanged.
 */
class RequestInterceptor : Interceptor {

    companion object {
        /** Host of the placeholder base URL that relative routes are built on. */
        const val PLACEHOLDER_HOST = "store.placeholder"
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // Without the header, the request is neither rerouted nor signed.
        val configJson = request.header(STORE_CONFIG_HEADER) ?: return chain.proceed(request)
        val storeConfig = gSon.fromJson(configJson, FinStoreConfig::class.java)

        var url = request.url()
        // Absolute URLs keep their host but are still signed, and the header is still stripped.
        if (url.host() == PLACEHOLDER_HOST) {
            val query = url.encodedQuery()?.let { "?$it" } ?: ""
            // apiPrefix is already "/<prefix>/" (FinStoreConfig's init); an empty one gives "//".
            url = HttpUrl.get(storeConfig.apiServer + storeConfig.apiPrefix.replace("//", "/") +
                    url.encodedPath().removePrefix("/") + query)
        }

        // In seconds.
        val timestamp = (System.currentTimeMillis() / 1000).toString()
        val uuid = UUID.randomUUID().toString()
        // The sign covers sdkKey, timestamp and uuid, so it must use the same values sent in the
        // headers below. The uuid is fresh on every request.
        val sign = SignUtils.sign(storeConfig.sdkSecret, storeConfig.cryptType,
                "sdkKey=${storeConfig.sdkKey}", "timestamp=$timestamp", "uuid=$uuid")
        return chain.proceed(request.newBuilder()
                .url(url)
                .removeHeader(STORE_CONFIG_HEADER)
                .header("mop-sdk-key", storeConfig.sdkKey)
                .header("mop-sdk-fingerprint", storeConfig.fingerprint)
                .header("mop-sdk-crypt-type", storeConfig.cryptType)
                .header("mop-sdk-timestamp", timestamp)
                .header("mop-sdk-uuid", uuid)
                .header("mop-sdk-sign", sign)
                .build())
    }
}
