/*
 * Reports an applet closing: the event type "applet_close" and a fixed label are passed to Event
 * along with the shared fields.
 */
package com.syvonix.lib.applet.modules.report.model

/**
 * Payload is narrowed to AppletCloseEventPayload, while Event's type argument stays EventPayload.
 */
data class AppletCloseEvent(
        override val timestamp: Long,
        override val applet_id: String,
        override val applet_ver: String,
        override val applet_sequence: Int,
        override val is_gray: Boolean,
        override val basic_pack_version: String,
        override val organ_id: String,
        override val api_url: String,
        override val payload: AppletCloseEventPayload
) : Event<EventPayload>("applet_close", "小程序关闭", timestamp, applet_id, applet_ver, applet_sequence, is_gray, basic_pack_version, organ_id, api_url, payload)
