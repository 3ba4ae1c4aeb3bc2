/*
 * Accepts a "reportApmMonitor" event, checks that it carries an event type and name, and forwards
 * it to an AIDL server as a timed event. reportApmMonitor validates the JSON and builds an
 * ApmReportTask, which is handed to FinAppDataSource.runIfRelease. When that task runs, it asks
 * the hosting activity for the server. RecordApmCallback then logs the event along with the
 * applet's identity and API server, and reports success or failure to the caller's callback.
 */
package com.syvonix.lib.applet.api.misc

import android.app.Activity

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.ipc.IFinAppAidlServer
import com.syvonix.lib.applet.main.FinAppBaseActivity
import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.util.extension.isInvalid

import org.json.JSONObject

class ReportApmMonitorApi(activity: Activity) : BaseApi(activity) {

    override fun apis(): Array<String> {
        return arrayOf("reportApmMonitor")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "reportApmMonitor" -> reportApmMonitor(param, callback)
        }
    }

    private fun reportApmMonitor(param: JSONObject, callback: ICallback) {
        // Each failed check below ends the call through onFail before anything is sent.
        if (param.isInvalid()) {
            callback.onFail()
            return
        }
        // optString returns an empty string for a missing key, so the blank check catches a
        // missing type or name as well as a blank one.
        val eventType = param.optString("eventType")
        if (eventType.isNullOrBlank()) {
            callback.onFail()
            return
        }
        val eventName = param.optString("eventName")
        if (eventName.isNullOrBlank()) {
            callback.onFail()
            return
        }
        // Fall back to the current time when no valid timestamp is given
        var timestamp = param.optLong("timestamp")
        // optLong yields 0 for a missing or non-numeric value, so 0 and negatives are all
        // replaced: a timestamp of -5 becomes the current time in milliseconds.
        if (timestamp < 1L) {
            timestamp = System.currentTimeMillis()
        }
        val payload = param.optJSONObject("payload")
        // Only a FinAppHomeActivity host can supply the applet info and container the task reads,
        // so any other context fails at once.
        val activity = context as? FinAppHomeActivity ?: run {
            callback.onFail()
            return
        }
        // The callback travels inside the task, so after this point success or failure is reported
        // only from within the task.
        FinAppDataSource.runIfRelease(ApmReportTask(activity, eventType, eventName, timestamp, payload, callback))
    }

    /**
     * Holds every value the report needs so it can be invoked later as a plain function.
     */
    private class ApmReportTask(
            private val activity: FinAppHomeActivity,
            private val eventType: String,
            private val eventName: String,
            private val timestamp: Long,
            private val payload: JSONObject?,
            private val callback: ICallback,
    ) : () -> Unit {

        /**
         * invokeAidlServerApi is reached through FinAppBaseActivity and is given a callback that
         * receives the server for "recordApmMonitorEvent".
         */
        override fun invoke() {
            (activity as FinAppBaseActivity).invokeAidlServerApi("recordApmMonitorEvent", RecordApmCallback())
        }

        inner class RecordApmCallback : (IFinAppAidlServer) -> Unit {
            override fun invoke(server: IFinAppAidlServer) {
                recordEvent(server)
            }

            private fun recordEvent(aidlServer: IFinAppAidlServer) {
                try {
                    // A null mFinAppInfo throws here and lands in the catch, like any failure of
                    // the remote call, and is reported through onFail. The payload is sent as its
                    // JSON text, or as null when absent.
                    val finAppInfo = activity.mFinAppInfo!!
                    aidlServer.logTimedEventExtra(
                            finAppInfo.appId,
                            finAppInfo.appVersion,
                            finAppInfo.sequence,
                            finAppInfo.isGrayVersion,
                            finAppInfo.frameworkVersion,
                            finAppInfo.groupId,
                            activity.finAppletContainer.serverConfig().apiServer,
                            eventType,
                            eventName,
                            timestamp,
                            payload?.toString()
                    )
                    // Success is reported only after logTimedEventExtra returns without throwing.
                    callback.onSuccess(null)
                } catch (e: Exception) {
                    e.printStackTrace()
                    callback.onFail()
                }
            }
        }

    }
}
