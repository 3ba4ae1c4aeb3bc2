/*
 * Holds the optional failure description for a start-fail report event.
 */
package com.syvonix.lib.applet.modules.report.model

/**
 * The description is private and nullable, so it may be absent.
 */
data class AppletStartFailEventPayload(
    private val event_desc: String?
) : EventPayload()
