package com.syvonix.lib.applet.network

import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.net.RequestInterceptor
import com.syvonix.lib.applet.rest.api.AppletApiService
import com.syvonix.lib.applet.utils.OkHttpUtil
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the Retrofit service for the store routes. Relative routes sit on a placeholder base URL
 * that RequestInterceptor replaces with each call's apiServer + apiPrefix.
 */
object RetrofitInitializer {

    /**
     * Volatile for the double-checked build in service().
     */
    @Volatile
    private var service: AppletApiService? = null

    /**
     * Rebuilds the HTTP client (so the current debug mode sets its logging) and the service.
     */
    @JvmStatic
    fun setup() {
        // The client is rebuilt first, because build() takes OkHttpUtil.getClient().
        OkHttpUtil.initClient()
        // Replaces any earlier service. Callers that kept the old one keep its old client.
        service = build()
    }

    /**
     * Processes that never ran setup (an applet's own process) build the service on first use.
     */
    @JvmStatic
    fun service(): AppletApiService = service ?: synchronized(this) {
        // Checked again under the lock, so two threads never both build.
        service ?: build().also { service = it }
    }

    private fun build(): AppletApiService = Retrofit.Builder()
            .baseUrl("http://${RequestInterceptor.PLACEHOLDER_HOST}/")
            .client(OkHttpUtil.getClient())
            .addConverterFactory(GsonConverterFactory.create(gSon))
            .build()
            .create(AppletApiService::class.java)
}
