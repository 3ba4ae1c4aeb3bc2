/*
 * Page identifier and path carried as the payload of a page-hide event.
 */
package com.syvonix.lib.applet.modules.report.model

data class PageHideEventPayload(
    private val page_id: String,
    private val path: String
) : EventPayload()
