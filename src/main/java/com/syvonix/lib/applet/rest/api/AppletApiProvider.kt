package com.syvonix.lib.applet.rest.api

import com.syvonix.lib.applet.network.RetrofitInitializer

/**
 * The one way to the store server's routes (also reached as ApiClientProvider and RestUtil).
 * Plain and encrypted routes live on the same service; the encrypted ones differ in their reply.
 */
object AppletApiProvider {

    /**
     * All four accessors return the same service from RetrofitInitializer; only the names differ.
     */
    @JvmStatic
    fun plainApi(): AppletApiService = RetrofitInitializer.service()

    @JvmStatic
    fun encryptedApi(): AppletApiService = RetrofitInitializer.service()

    @JvmStatic
    fun getApiClient(): AppletApiService = RetrofitInitializer.service()

    @JvmStatic
    fun getInstance(): AppletApiService = RetrofitInitializer.service()
}
