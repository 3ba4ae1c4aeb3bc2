/*
 * Page-hide event whose type and display name are fixed, leaving only metadata and payload to
 * supply.
 */
package com.syvonix.lib.applet.modules.report.model

data class PageHideEvent(
    override val timestamp: Long,
    override val applet_id: String,
    override val applet_ver: String,
    override val applet_sequence: Int,
    override val is_gray: Boolean,
    override val basic_pack_version: String,
    override val organ_id: String,
    override val api_url: String,
    override val payload: PageHideEventPayload
) : Event<EventPayload>(
    "page_hide",
    "页面隐藏",
    timestamp,
    applet_id,
    applet_ver,
    applet_sequence,
    is_gray,
    basic_pack_version,
    organ_id,
    api_url,
    payload
)
