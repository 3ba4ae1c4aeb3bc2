/*
 * Carries the URL and description for an access-exception event.
 */
package com.syvonix.lib.applet.modules.report.model

data class AccessExceptionEventPayload(
        private val url: String,
        private val event_desc: String
) : EventPayload()
