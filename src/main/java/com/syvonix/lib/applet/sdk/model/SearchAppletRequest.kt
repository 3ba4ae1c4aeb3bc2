/*
 * Bundles a server string and search text; both are mutable and non-null.
 */
package com.syvonix.lib.applet.sdk.model

data class SearchAppletRequest(
    var apiServer: String,
    var text: String
)
