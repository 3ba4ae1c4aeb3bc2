package com.syvonix.lib.applet.core.report

/**
 * Records report events. The named log calls are the ones the AIDL server relays from the applet
 * process: exposure = page show, custom and timed = page hide, simple = start failure, click =
 * access exception, detailed = applet start, event = applet close, timed extra = APM monitor.
 */
interface IEventRecorder {

    /** A launch step of the applet in this process. */
    fun record(eventName: String, isSync: Boolean)

    /** A start attempt made in the main process; a failed one is a start failure. */
    fun record(appId: String, appName: String, sequence: Int, isSuccess: Boolean, version: String,
               customPath: String, server: String, errMsg: String, time: Long)

    /**
     * A start failure, with the page and referrer the applet was opened with.
     */
    fun recordStartFailEvent(appId: String, appName: String, sequence: Int, isProtect: Boolean,
                             pagePath: String, referrerAppId: String, apiServer: String, errMsg: String, time: Long)

    /**
     * Page show of pageId at pagePath.
     */
    fun logExposure(appletId: String, appletVersion: String, appletSequence: Int, isGrayVersion: Boolean,
                    frameworkVersion: String, organId: String, apiUrl: String, pageId: String, pagePath: String, timestamp: Long)

    fun logClick(appletId: String, appletVersion: String, appletSequence: Int, isGrayVersion: Boolean,
                 frameworkVersion: String, organId: String, apiUrl: String, payload: String, timestamp: Long)

    /**
     * Page hide of pageId at pagePath.
     */
    fun logTimed(appletId: String, appletVersion: String, appletSequence: Int, isGrayVersion: Boolean,
                 frameworkVersion: String, organId: String, apiUrl: String, pageId: String, pagePath: String, timestamp: Long)

    /**
     * payload is JSON object text or blank; DefaultEventRecorder parses it as such.
     */
    fun logTimedExtra(appletId: String, appletVersion: String, appletSequence: Int, isGrayVersion: Boolean,
                      frameworkVersion: String, organId: String, apiUrl: String, eventType: String, eventName: String,
                      timestamp: Long, payload: String)

    fun logSimple(appletId: String, appletVersion: String, appletSequence: Int, isGrayVersion: Boolean,
                  frameworkVersion: String, organId: String, apiUrl: String, payload: String, timestamp: Long)

    /**
     * DefaultEventRecorder stores this as a page hide, with detail as the page id and payload as
     * the page path.
     */
    fun logCustom(appletId: String, appletVersion: String, appletSequence: Int, isGrayVersion: Boolean,
                  frameworkVersion: String, organId: String, apiUrl: String, detail: String, payload: String, timestamp: Long)

    /**
     * Applet start; duration and detail go into the start payload.
     */
    fun logDetailed(appletId: String, appletVersion: String, appletSequence: Int, isGrayVersion: Boolean,
                    frameworkVersion: String, organId: String, apiUrl: String, duration: Long, detail: String,
                    timestamp: Long, payload: String, extra: String)

    /**
     * Applet close, with its start and end times.
     */
    fun logEvent(appletId: String, appletVersion: String, appletSequence: Int, isGrayVersion: Boolean,
                 frameworkVersion: String, organId: String, apiUrl: String, startTime: Long, endTime: Long,
                 timestamp: Long, payload: String)
}
