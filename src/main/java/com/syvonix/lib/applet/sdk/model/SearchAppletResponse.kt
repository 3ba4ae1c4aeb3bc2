/*
 * Pairs a nullable AppletInfo list with a total kept apart from the list's size.
 */
package com.syvonix.lib.applet.sdk.model

data class SearchAppletResponse(val list: List<AppletInfo>?, val total: Int)
