/*
 * Sends update-check and update-result events to the page layer through the activity, always on
 * the UI thread. Until flushPending() runs, results are kept in the map by kind, so only the
 * latest result of each kind is kept. flushPending() sends the held check result before the held
 * update result, and after that calls deliver directly. Calls with subscribed false are dropped at
 * once.
 */
package com.syvonix.lib.applet.main

import org.json.JSONObject

class AppletUpdateNotifier(private val activity: FinAppHomeActivity) {

    /**
     * Starts false and is only ever set to true, so holding results happens just once, before the
     * first flush.
     */
    private var ready: Boolean = false

    // Results that arrive before flushPending() are held here and sent once it runs.
    private val appletUpdateStatus: HashMap<String, Boolean> by lazy { hashMapOf<String, Boolean>() }

    fun flushPending() {
        ready = true
        appletUpdateStatus.remove("hasNewVersion")?.also { notifyCheckForUpdate(it) }
        appletUpdateStatus.remove("updateSuccess")?.also { notifyUpdateResult(it) }
    }

    private fun notifyUpdateResult(success: Boolean) {
        val json = JSONObject().toString()
        activity.runOnUiThread {
            // A success picks onUpdateReady and a failure picks onUpdateFailed; either way the
            // payload is an empty JSON object.
            activity.notifyServiceSubscribeHandler(if (success) "onUpdateReady" else "onUpdateFailed", json, 0)
        }
    }

    private fun notifyCheckForUpdate(hasNewVersion: Boolean) {
        val json = JSONObject().put("hasUpdate", hasNewVersion).toString()
        activity.runOnUiThread {
            activity.notifyServiceSubscribeHandler("onCheckForUpdate", json, 0)
        }
    }

    fun handleNewVersion(subscribed: Boolean, hasNewVersion: Boolean) {
        if (!subscribed) {
            return
        }

        if (ready) {
            // Clears any held value of this kind so that only the value sent now counts.
            appletUpdateStatus.remove("hasNewVersion")
            notifyCheckForUpdate(hasNewVersion)
        } else {
            appletUpdateStatus["hasNewVersion"] = hasNewVersion
        }
    }

    fun handleUpdateResult(subscribed: Boolean, success: Boolean) {
        if (!subscribed) {
            return
        }

        if (ready) {
            appletUpdateStatus.remove("updateSuccess")
            notifyUpdateResult(success)
        } else {
            appletUpdateStatus["updateSuccess"] = success
        }
    }

    companion object

}
