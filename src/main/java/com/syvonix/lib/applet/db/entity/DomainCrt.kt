package com.syvonix.lib.applet.db.entity

/**
 * The certificate of one domain of an organization; expired marks a certificate past its date.
 */
data class DomainCrt(
    var organId: String,
    var domain: String,
    var crt: String?,
    var expired: Boolean
) {
    /**
     * copy() is shallow, but every field is a String or a Boolean, so the copy shares no mutable
     * state.
     */
    fun deepCopy() = copy()
}
