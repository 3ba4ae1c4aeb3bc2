package com.syvonix.lib.applet.db.entity

/**
 * A report event as stored before upload; payload is the event's payload as JSON text.
 */
data class ReportEvent(
    val id: String,
    val eventType: String,
    val eventName: String,
    val timestamp: Long,
    val appletId: String?,
    val appletVersion: String?,
    val appletSequence: Int?,
    val isGray: Boolean,
    val basicPackVersion: String?,
    val organId: String?,
    val apiUrl: String,
    val payload: String
)
