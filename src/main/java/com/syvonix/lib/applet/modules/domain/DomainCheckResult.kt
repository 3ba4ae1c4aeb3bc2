package com.syvonix.lib.applet.modules.domain

/**
 * The verdict of a domain check: a legal url, one on the blacklist, or one missing from the
 * applet's domain list.
 */
enum class DomainCheckResult {
    LEGAL,
    BLACKLISTED,
    NOT_IN_DOMAIN_LIST;

    fun isAllowed(): Boolean = this == LEGAL

    /**
     * isValid is the same as isAllowed: only LEGAL counts.
     */
    fun isValid(): Boolean = isAllowed()

    fun isBlacklisted(): Boolean = this == BLACKLISTED

    fun isNotInDomainList(): Boolean = this == NOT_IN_DOMAIN_LIST
}
