package com.syvonix.lib.applet.modules.report.model

/**
 * Base of the payloads that report events carry.
 */
open class EventPayload
