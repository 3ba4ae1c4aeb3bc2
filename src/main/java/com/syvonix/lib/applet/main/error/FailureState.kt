/*
 * Shows an applet launch failure and reports it to the host. The state calls its own onStart from
 * init, so the failure appears as soon as the object is built. Inside one UI-thread block it shows
 * either a non-cancelable dialog, whose confirm button relaunches the applet, or the page's inline
 * failure layout, and then reports the failure. The dialog is kept in a field: onResume shows it
 * again and onStop dismisses and drops it.
 */
package com.syvonix.lib.applet.main.error

import android.os.RemoteException
import android.support.v7.app.AlertDialog
import android.view.View
import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.state.ActivityState
import com.syvonix.lib.applet.model.Error
import com.syvonix.uniplugins_mopsdk.R

class FailureState(activity: FinAppHomeActivity, private val error: Error, private val alert: Boolean) :
    ActivityState(
        activity
    ) {

    /**
     * Held so onResume can show it again and showErrorDialog can reuse it; it is null before the
     * first dialog and after onStop.
     */
    private var dialog: AlertDialog? = null
    /**
     * The title and message of the dialog last built, which showErrorDialog compares against the
     * new text to decide whether to rebuild.
     */
    private var title: String? = null
    private var message: String? = null

    companion object {}

    init {
        // Runs the display and reporting as soon as the state is constructed.
        onStart()
    }

    override fun onStart() {
        super.onStart()
        val title = error.title
        val message = error.message
        activity.runOnUiThread {
            if (alert) {
                showErrorDialog(title, message)
            } else {
                // Inline branch: hides the spinner and leaves fullscreen with the platform button
                // visible, so the failure layout is reachable.
                pageLayout.loadingLayout.visibility = View.GONE
                containerController.setFullscreen(isFullscreen = false, isPlatformBtnVisible = true)

                // Equal title and message would show the same text twice, so the message is
                // blanked; for example, title "" with message "service.html not found…" passes
                // both through.
                if (title != message) {
                    pageLayout.onLoadingFailure(title, message)
                } else {
                    pageLayout.onLoadingFailure(title, "")
                }

                pageLayout.failureLayout.visibility = View.VISIBLE
            }

            // Runs after either branch, so a failure is reported in both dialog and inline modes.
            reportFailure(message)
        }
    }

    override fun onStop() {
        super.onStop()
        dialog?.dismiss()
        // After this, onResume finds null and shows nothing until showErrorDialog builds a new
        // dialog.
        dialog = null
    }

    override fun onResume() {
        super.onResume()
        dialog?.show()
    }

    private fun showErrorDialog(
            title: String,
            message: String
    ) {
        // Builds the dialog and stores the text it was built with; setCancelable(false) stops
        // back-press and outside-tap dismissal.
        val createDialog = {
            this.title = title
            this.message = message
            dialog = AlertDialog
                .Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.fin_applet_confirm) { _, _ ->
                    // 再次启动小程序
                    appContainer.reLaunch()
                }
                .setCancelable(false)
                .create()
        }
        // Reuses the existing dialog when the text is unchanged, replaces it if either title or
        // message differs, then shows it in every case.
        if (dialog == null) {
            createDialog()
        } else if (this.title != title || this.message != message) {
            dialog?.dismiss()
            createDialog()
        }
        dialog?.show()
    }

    private fun reportFailure(message: String) {
        eventRecorder.record("failure", isSync = false)
        activity.invokeAidlServerApi("onAppFailure") {
            it.notifyAppletFailure(appInfo.appId, message)
        }
        recordStartFailure(message)
    }

    private fun recordStartFailure(message: String) {
        // The remote log call is handed to FinAppDataSource.execute; a RemoteException is printed
        // and not rethrown.
        FinAppDataSource.execute {
            activity.invokeAidlServerApi("recordAppletStartFailEvent") {
                try {
                    it.logSimpleEvent(
                        appInfo.appId,
                        appInfo.appVersion,
                        appInfo.sequence,
                        appInfo.isGrayVersion,
                        appInfo.frameworkVersion,
                        appInfo.groupId,
                        appInfo.finStoreConfig.apiServer,
                        message,
                        System.currentTimeMillis()
                    )
                } catch (e: RemoteException) {
                    e.printStackTrace()
                }
            }
        }
    }
}
