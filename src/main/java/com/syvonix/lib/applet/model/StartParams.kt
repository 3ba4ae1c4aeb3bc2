/*
 * Holds a start path and query, either of which may be null.
 */
package com.syvonix.lib.applet.model

data class StartParams(
    val path: String?,
    val query: String?
)
