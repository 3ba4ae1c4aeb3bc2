package com.syvonix.lib.applet.store

import android.app.Application

/**
 * Creates each store once and hands out the same instance afterwards.
 */
class StoreManager(
        private val application: Application
) {

    val appletStore by lazy {
        AppletStore(application)
    }

    val usedAppletStore by lazy {
        UsedAppletStore(application)
    }

    val renderingCacheStore by lazy {
        RenderingCacheStore(application)
    }

    private val reportEventStores = mutableMapOf<String, ReportEventStore>()

    fun getReportEventStore(apiUrl: String): ReportEventStore {
        val apiUrlKey = apiUrl.removePrefix("https://").removePrefix("http://")
        return reportEventStores[apiUrlKey] ?: ReportEventStore(application, apiUrlKey).also {
            reportEventStores[apiUrlKey] = it
        }
    }

    private val domainCrtStores = mutableMapOf<String, DomainCrtStore>()

    fun getDomainCrtStore(organId: String): DomainCrtStore {
        // One store per organization id, reused on later calls.
        return domainCrtStores[organId] ?: DomainCrtStore(application, organId).also {
            domainCrtStores[organId] = it
        }
    }

}
