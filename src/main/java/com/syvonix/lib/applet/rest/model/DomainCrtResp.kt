/*
 * Entry of DomainCrtListResp, with nullable domain, crt and expired fields.
 */
package com.syvonix.lib.applet.rest.model

data class DomainCrtResp (
        val domain: String?,
        val crt: String?,
        val expired: Boolean?
)
