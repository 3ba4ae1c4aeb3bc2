package com.syvonix.lib.applet.store

import android.app.Application

/**
 * Creates each store once and hands out the same instance afterwards.
 */
class StoreManager(
        private val application: Application
) {

    // The cached stores are shared by every StoreManager of the application, so that a record one
    // of them saves (usage recorded by AppletIpcStub, an update saved by FinStoreImpl) is what
    // the others (FinAppManager) load.
    val appletStore get() = shared().first

    val usedAppletStore get() = shared().second

    private fun shared() = synchronized(sharedStores) {
        sharedStores.getOrPut(application) { AppletStore(application) to UsedAppletStore(application) }
    }

    companion object {
        private val sharedStores = java.util.WeakHashMap<Application, Pair<AppletStore, UsedAppletStore>>()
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
