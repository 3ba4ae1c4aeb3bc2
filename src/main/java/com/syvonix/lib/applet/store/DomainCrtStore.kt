/*
 * Keeps the DomainCrt list of one organization under /domaincrt/<organId>, identified by domain,
 * so upsert replaces the entry for a known domain, and reads use CachedListStore's copy.
 */
package com.syvonix.lib.applet.store

import android.content.Context
import com.syvonix.lib.applet.db.entity.DomainCrt

class DomainCrtStore(context: Context, private val organId: String) : CachedListStore<DomainCrt>(context) {
    override fun deserializeEntity(content: String): DomainCrt? {
        return gson.fromJson(content, DomainCrt::class.java)
    }

    override fun getDirectory() = "/domaincrt/${organId}"

    fun getDomainCrts() = loadAll()

    override fun idOf(entity: DomainCrt): String {
        return entity.domain
    }
}
