/*
 * Models a monitoring event whose type, name and payload are all chosen by the caller, with the
 * payload kept as a raw Gson JsonObject.
 */
package com.syvonix.lib.applet.modules.report.model

import com.google.gson.JsonObject

/**
 * Every base-constructor argument comes straight from its own constructor properties, so nothing
 * is fixed here.
 */
data class ApmMonitorEvent(
    override val event_type: String,
    override val event_name: String,
    override val timestamp: Long,
    override val applet_id: String,
    override val applet_ver: String,
    override val applet_sequence: Int,
    override val is_gray: Boolean,
    override val basic_pack_version: String,
    override val organ_id: String,
    override val api_url: String,
    override val payload: JsonObject
)
    : Event<JsonObject>(event_type, event_name, timestamp, applet_id, applet_ver, applet_sequence, is_gray, basic_pack_version, organ_id, api_url, payload)
