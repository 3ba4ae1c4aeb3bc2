/*
 * Builds one FinStoreImpl for each configured store, in config order, and finds stores by position
 * or by API server.
 */
package com.syvonix.lib.applet.modules.store

import android.app.Application

import com.syvonix.lib.applet.client.FinAppConfig

class StoreRegistry(application: Application, finAppConfig: FinAppConfig) {

    private val stores: List<AppletStore> = finAppConfig.finStoreConfigs.map { storeConfig ->
        FinStoreImpl(application, finAppConfig, storeConfig)
    }

    fun getStores(): List<AppletStore> = stores

    /**
     * Throws if the config lists no stores.
     */
    fun getDefaultStore(): AppletStore = getStores()[0]

    fun findStoreByApiServer(apiServer: String): AppletStore? {
        // Returns the first exact match, or null if none matches.
        return getStores().find { store -> store.finStoreConfig.apiServer == apiServer }
    }

}
