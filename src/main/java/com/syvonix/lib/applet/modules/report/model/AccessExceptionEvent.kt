/*
 * Describes an access-exception report event built on the shared Event base.
 */
package com.syvonix.lib.applet.modules.report.model

/**
 * Fixes the event type to "access_exception" and a constant Chinese display name; every other
 * field passes unchanged to the Event constructor.
 */
data class AccessExceptionEvent(
    override val timestamp: Long,
    override val applet_id: String,
    override val applet_ver: String,
    override val applet_sequence: Int,
    override val is_gray: Boolean,
    override val basic_pack_version: String,
    override val organ_id: String,
    override val api_url: String,
    override val payload: AccessExceptionEventPayload
) : Event<EventPayload>("access_exception", "无法访问业务内容",
    timestamp, applet_id, applet_ver, applet_sequence, is_gray, basic_pack_version, organ_id, api_url, payload)
