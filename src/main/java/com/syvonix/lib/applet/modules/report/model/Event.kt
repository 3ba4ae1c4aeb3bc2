/*
 * Models a report event as shared applet metadata plus a typed payload, and converts it to and
 * from the stored ReportEvent row. toEvent fills missing strings with empty ones and parses the
 * JSON payload into a class chosen by the event type. toReportEvent serializes the payload back to
 * JSON under a fresh random id. The type and name constants pair each event identifier with its
 * display name.
 */
package com.syvonix.lib.applet.modules.report.model

import com.syvonix.lib.applet.db.entity.ReportEvent
import com.syvonix.lib.applet.util.extension.NumberUtils
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.util.UUID

/**
 * One shared Gson instance serves both conversion directions.
 */
private val gson = Gson()

open class Event<Payload>(
    open val event_type: String,
    open val event_name: String,
    open val timestamp: Long,
    open val applet_id: String,
    open val applet_ver: String,
    open val applet_sequence: Int,
    open val is_gray: Boolean,
    open val basic_pack_version: String,
    open val organ_id: String,
    @Transient
    open val api_url: String,
    open val payload: Payload
) {
    override fun toString(): String {
        return "Event(event_type='$event_type', event_name='$event_name', timestamp=$timestamp, applet_id='$applet_id', applet_ver='$applet_ver', applet_sequence=$applet_sequence, is_gray=$is_gray, basic_pack_version='$basic_pack_version', organ_id='$organ_id', api_url='$api_url', payload=$payload)"
    }
}

const val REPORT_EVENT_TYPE_APPLET_START = "applet_start"
private const val REPORT_EVENT_TYPE_PAGE_SHOW = "page_show"
private const val REPORT_EVENT_TYPE_PAGE_HIDE = "page_hide"
private const val REPORT_EVENT_TYPE_APPLET_START_FAIL = "start_fail"
private const val REPORT_EVENT_TYPE_APPLET_CLOSE = "applet_close"
private const val REPORT_EVENT_TYPE_ACCESS_EXCEPTION = "access_exception"
private const val REPORT_EVENT_TYPE_SANDBOX_CRASH = "sandbox_crash"

private const val REPORT_EVENT_NAME_APPLET_START = "小程序启动"
private const val REPORT_EVENT_NAME_PAGE_SHOW = "页面显示"
private const val REPORT_EVENT_NAME_PAGE_HIDE = "页面隐藏"
private const val REPORT_EVENT_NAME_APPLET_START_FAIL = "启动失败"
private const val REPORT_EVENT_NAME_APPLET_CLOSE = "小程序关闭"
private const val REPORT_EVENT_NAME_ACCESS_EXCEPTION = "无法访问业务内容"
private const val REPORT_EVENT_NAME_SANDBOX_CRASH = "安全沙箱崩溃"

const val APPLET_START_TYPE_COLD = "cold_start"
const val APPLET_START_TYPE_HOT = "hot_start"

fun ReportEvent.toEvent(): Event<Any> {
    val eventType = eventType
    val eventName = eventName
    val timestamp = timestamp
    // Nullable columns become empty strings because the Event fields are non-null.
    val appletId = appletId ?: ""
    val appletVer = appletVersion ?: ""
    val appletSequence = NumberUtils.ensureInt(appletSequence)
    val isGray = isGray
    val basicPackVersion = basicPackVersion ?: ""
    val organId = organId ?: ""
    val apiUrl = apiUrl
    // The stored JSON payload is parsed into the type matching its event type
    val payloadObj: Any = when (eventType) {
        REPORT_EVENT_TYPE_APPLET_START -> {
            gson.fromJson(payload, AppletStartEventPayload::class.java)
        }
        REPORT_EVENT_TYPE_PAGE_SHOW -> {
            gson.fromJson(payload, PageShowEventPayload::class.java)
        }
        REPORT_EVENT_TYPE_PAGE_HIDE -> {
            gson.fromJson(payload, PageHideEventPayload::class.java)
        }
        else -> {
            gson.fromJson(payload, JsonObject::class.java)
        }
    }
    return Event(
        eventType,
        eventName,
        timestamp,
        appletId,
        appletVer,
        appletSequence,
        isGray,
        basicPackVersion,
        organId,
        apiUrl,
        payloadObj
    )
}

fun <Payload> Event<Payload>.toReportEvent(): ReportEvent {
    // A String payload is stored as is, because passing it to toJson would wrap it as a quoted,
    // escaped JSON string literal.
    val jsonString = if (payload is String) {
        payload as String
    } else {
        gson.toJson(payload)
    }

    return ReportEvent(
        UUID.randomUUID().toString(),
        event_type,
        event_name,
        timestamp,
        applet_id,
        applet_ver,
        applet_sequence,
        is_gray,
        basic_pack_version,
        organ_id,
        api_url,
        jsonString
    )
}
