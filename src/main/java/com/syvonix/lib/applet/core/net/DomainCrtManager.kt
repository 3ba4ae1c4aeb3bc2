package com.syvonix.lib.applet.core.net

import com.syvonix.lib.applet.db.entity.DomainCrt

/**
 * The decoded certificates of the applet's organisation, looked up by domain.
 */
class DomainCrtManager {

    private var domainCrts: List<DomainCrt> = emptyList()

    fun setDomainCrts(crts: List<DomainCrt>?) {
        domainCrts = crts ?: emptyList()
    }

    fun getDomainCrt(domain: String?): DomainCrt? {
        if (domain.isNullOrBlank()) {
            return null
        }
        // Exact string match. With duplicate domains the first entry wins, and a null or blank
        // domain finds nothing.
        return domainCrts.firstOrNull { it.domain == domain }
    }
}
