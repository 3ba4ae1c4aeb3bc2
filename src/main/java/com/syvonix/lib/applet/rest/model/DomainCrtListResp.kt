/*
 * Response holding a nullable list of DomainCrtResp entries.
 */
package com.syvonix.lib.applet.rest.model

data class DomainCrtListResp(
    val domains: List<DomainCrtResp>?
)
