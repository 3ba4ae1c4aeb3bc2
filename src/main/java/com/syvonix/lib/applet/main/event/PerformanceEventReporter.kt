/*
 * Both report methods stamp the event with the current wall-clock time and pass it to add, which
 * logs it and then appends it to one shared list under that list's lock. getEvents reads under the
 * same lock. The single instance is made lazily on the first getInstance, so every caller shares
 * one list.
 */
package com.syvonix.lib.applet.main.event

import com.syvonix.lib.applet.client.FinAppTrace

/**
 * Keeps the launch steps of each applet in this process, in the order they were reported, with
 * their time and error code.
 */
class PerformanceEventReporter private constructor() {

    class PerformanceEvent(
        val appId: String,
        val packageName: String?,
        val eventName: String,
        val errorCode: Long,
        val timestamp: Long
    )

    private val events = mutableListOf<PerformanceEvent>()

    fun reportEvent(appId: String, eventName: String, errorCode: Long) {
        add(PerformanceEvent(appId, null, eventName, errorCode, System.currentTimeMillis()))
    }

    fun reportEventForPackage(appId: String, packageName: String, eventName: String, errorCode: Long) {
        add(PerformanceEvent(appId, packageName, eventName, errorCode, System.currentTimeMillis()))
    }

    /**
     * Returns a new filtered list, so callers can iterate it while other threads keep adding. An
     * unknown appId gives an empty list.
     */
    fun getEvents(appId: String): List<PerformanceEvent> = synchronized(events) {
        events.filter { it.appId == appId }
    }

    private fun add(event: PerformanceEvent) {
        FinAppTrace.d(TAG, "${event.appId} ${event.packageName ?: ""} ${event.eventName} ${event.errorCode}")
        synchronized(events) {
            events.add(event)
        }
    }

    companion object {
        private const val TAG = "PerformanceEvent"

        private val reporter by lazy { PerformanceEventReporter() }

        @JvmStatic
        fun getInstance(): PerformanceEventReporter = reporter
    }
}
