package com.syvonix.lib.applet.network.http

/**
 * One store API request as FinRequestManager queues it: the route's name and its parameters.
 * Requests that share a FinRequest key wait for a single call.
 */
data class ApiRequest(
        val name: String,
        val params: Map<String, Any?> = emptyMap()
)
