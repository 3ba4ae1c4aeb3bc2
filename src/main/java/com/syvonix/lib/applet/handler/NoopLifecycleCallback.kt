/*
 * Implements its eight IAppletLifecycleCallback overrides with empty bodies, so each lifecycle
 * event for an appId, including onFailure and its message, is ignored.
 */
package com.syvonix.lib.applet.handler

import com.syvonix.lib.applet.sdk.api.IAppletLifecycleCallback

class NoopLifecycleCallback : IAppletLifecycleCallback {

    override fun onInitComplete(appId: String) {
    }

    override fun onCreate(appId: String) {
    }

    override fun onStart(appId: String) {
    }

    override fun onResume(appId: String) {
    }

    override fun onPause(appId: String) {
    }

    override fun onStop(appId: String) {
    }

    override fun onDestroy(appId: String) {
    }

    override fun onFailure(appId: String, errMsg: String) {
    }

}
