package com.syvonix.lib.applet.core.report

import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.lib.applet.main.event.PerformanceEventReporter

/**
 * Recorder of an applet process: its launch steps go to the process's PerformanceEventReporter
 * under the running applet's id.
 */
class ActivityEventRecorder : DefaultEventRecorder() {

    override fun record(eventName: String, isSync: Boolean) {
        // Only the step name is sent, under the running applet's id, with 0 as the value; isSync
        // has no effect here.
        PerformanceEventReporter.getInstance().reportEvent(FinAppDataSource.appId, eventName, 0L)
    }
}
