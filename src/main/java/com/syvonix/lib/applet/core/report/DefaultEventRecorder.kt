/*
 * Each override builds one typed report event with its payload and passes it to save, which gets
 * the store for the event's api_url and appends the converted record. The start calls made in the
 * main process carry no gray flag, framework version or organ id, so they fill those fields with
 * false and empty strings. The plain launch-step record only writes a trace here, and
 * ActivityEventRecorder overrides it. The store manager is created on the first save, so the
 * application must be set by then.
 */
package com.syvonix.lib.applet.core.report

import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.report.model.AccessExceptionEvent
import com.syvonix.lib.applet.modules.report.model.AccessExceptionEventPayload
import com.syvonix.lib.applet.modules.report.model.AppletCloseEvent
import com.syvonix.lib.applet.modules.report.model.AppletCloseEventPayload
import com.syvonix.lib.applet.modules.report.model.AppletStartEvent
import com.syvonix.lib.applet.modules.report.model.AppletStartEventPayload
import com.syvonix.lib.applet.modules.report.model.AppletStartFailEvent
import com.syvonix.lib.applet.modules.report.model.AppletStartFailEventPayload
import com.syvonix.lib.applet.modules.report.model.ApmMonitorEvent
import com.syvonix.lib.applet.modules.report.model.Event
import com.syvonix.lib.applet.modules.report.model.PageHideEvent
import com.syvonix.lib.applet.modules.report.model.PageHideEventPayload
import com.syvonix.lib.applet.modules.report.model.PageShowEvent
import com.syvonix.lib.applet.modules.report.model.PageShowEventPayload
import com.syvonix.lib.applet.modules.report.model.toReportEvent
import com.syvonix.lib.applet.store.StoreManager
import com.google.gson.JsonObject

/**
 * Main-process recorder: each report event is appended to the ReportEventStore of its api server,
 * from where PrivateReporter uploads it.
 */
open class DefaultEventRecorder : IEventRecorder {

    /**
     * Built on the first save rather than at construction, so a recorder can exist before the
     * application is known; the non-null assertion throws if it is still unset when the first
     * event is saved.
     */
    private val storeManager by lazy { StoreManager(FinAppClient.application!!) }

    private fun save(event: Event<*>) {
        // Only the lookup of the store for the event's api_url is held under the manager's lock;
        // the append runs after the lock is released.
        val store = synchronized(storeManager) { storeManager.getReportEventStore(event.api_url) }
        store.appendEvent(event.toReportEvent())
    }

    /**
     * Launch steps are not persisted by this recorder; only a trace line is written.
     */
    override fun record(eventName: String, isSync: Boolean) {
        FinAppTrace.d(TAG, "record $eventName $isSync")
    }

    override fun record(appId: String, appName: String, sequence: Int, isSuccess: Boolean, version: String,
                        customPath: String, server: String, errMsg: String, time: Long) {
        // A success becomes an applet start with customPath as the last payload field, and a
        // failure becomes a start failure carrying errMsg; appName is stored in neither.
        if (isSuccess) {
            save(AppletStartEvent(time, appId, version, sequence, false, "", "", server,
                    AppletStartEventPayload("", 0L, "", customPath)))
        } else {
            save(AppletStartFailEvent(time, appId, version, sequence, false, "", "", server,
                    AppletStartFailEventPayload(errMsg)))
        }
    }

    override fun recordStartFailEvent(appId: String, appName: String, sequence: Int, isProtect: Boolean,
                                      pagePath: String, referrerAppId: String, apiServer: String, errMsg: String, time: Long) {
        // Of the extra start details only errMsg reaches the event; appName, isProtect, pagePath
        // and referrerAppId are dropped, and the version is left empty.
        save(AppletStartFailEvent(time, appId, "", sequence, false, "", "", apiServer, AppletStartFailEventPayload(errMsg)))
    }

    override fun logExposure(appletId: String, appletVersion: String, appletSequence: Int, isGrayVersion: Boolean,
                             frameworkVersion: String, organId: String, apiUrl: String, pageId: String, pagePath: String, timestamp: Long) {
        save(PageShowEvent(timestamp, appletId, appletVersion, appletSequence, isGrayVersion, frameworkVersion, organId, apiUrl,
                PageShowEventPayload(pageId, pagePath)))
    }

    override fun logClick(appletId: String, appletVersion: String, appletSequence: Int, isGrayVersion: Boolean,
                          frameworkVersion: String, organId: String, apiUrl: String, payload: String, timestamp: Long) {
        // The api url is also the first field of the payload, next to the caller's payload string.
        save(AccessExceptionEvent(timestamp, appletId, appletVersion, appletSequence, isGrayVersion, frameworkVersion, organId, apiUrl,
                AccessExceptionEventPayload(apiUrl, payload)))
    }

    override fun logTimed(appletId: String, appletVersion: String, appletSequence: Int, isGrayVersion: Boolean,
                          frameworkVersion: String, organId: String, apiUrl: String, pageId: String, pagePath: String, timestamp: Long) {
        save(PageHideEvent(timestamp, appletId, appletVersion, appletSequence, isGrayVersion, frameworkVersion, organId, apiUrl,
                PageHideEventPayload(pageId, pagePath)))
    }

    override fun logTimedExtra(appletId: String, appletVersion: String, appletSequence: Int, isGrayVersion: Boolean,
                               frameworkVersion: String, organId: String, apiUrl: String, eventType: String, eventName: String,
                               timestamp: Long, payload: String) {
        // A blank payload becomes an empty object, so "  " gives {}. Any other text is parsed by
        // Gson, which throws when the text is not a JSON object, and then no event is saved.
        val json = if (payload.isBlank()) JsonObject() else gSon.fromJson(payload, JsonObject::class.java)
        save(ApmMonitorEvent(eventType, eventName, timestamp, appletId, appletVersion, appletSequence, isGrayVersion,
                frameworkVersion, organId, apiUrl, json))
    }

    override fun logSimple(appletId: String, appletVersion: String, appletSequence: Int, isGrayVersion: Boolean,
                           frameworkVersion: String, organId: String, apiUrl: String, payload: String, timestamp: Long) {
        save(AppletStartFailEvent(timestamp, appletId, appletVersion, appletSequence, isGrayVersion, frameworkVersion, organId, apiUrl,
                AppletStartFailEventPayload(payload)))
    }

    override fun logCustom(appletId: String, appletVersion: String, appletSequence: Int, isGrayVersion: Boolean,
                           frameworkVersion: String, organId: String, apiUrl: String, detail: String, payload: String, timestamp: Long) {
        // Saved as a page hide, with detail going in as the page id and payload as the page path.
        logTimed(appletId, appletVersion, appletSequence, isGrayVersion, frameworkVersion, organId, apiUrl, detail, payload, timestamp)
    }

    override fun logDetailed(appletId: String, appletVersion: String, appletSequence: Int, isGrayVersion: Boolean,
                             frameworkVersion: String, organId: String, apiUrl: String, duration: Long, detail: String,
                             timestamp: Long, payload: String, extra: String) {
        // The payload takes detail before duration, the reverse of the parameter order, then
        // payload and extra.
        save(AppletStartEvent(timestamp, appletId, appletVersion, appletSequence, isGrayVersion, frameworkVersion, organId, apiUrl,
                AppletStartEventPayload(detail, duration, payload, extra)))
    }

    override fun logEvent(appletId: String, appletVersion: String, appletSequence: Int, isGrayVersion: Boolean,
                          frameworkVersion: String, organId: String, apiUrl: String, startTime: Long, endTime: Long,
                          timestamp: Long, payload: String) {
        // The close payload takes endTime before startTime, the reverse of the parameter order.
        save(AppletCloseEvent(timestamp, appletId, appletVersion, appletSequence, isGrayVersion, frameworkVersion, organId, apiUrl,
                AppletCloseEventPayload(endTime, startTime, payload)))
    }

    companion object {
        private const val TAG = "EventRecorder"
    }
}
