package com.syvonix.lib.applet.client

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentActivity
import android.support.v7.app.AlertDialog
import com.syvonix.uniplugins_mopsdk.R

/**
 * Tells the user that the applet (or its trial) has expired and asks whether to open it anyway:
 * OK runs the continuation, Cancel or dismissing runs the cancel action.
 */
class AppletExpiredFragment : DialogFragment() {

    /**
     * Set by show before the dialog is shown; onCreateDialog and the buttons read them.
     */
    private var isTrialUser = false
    private var continueAction: (() -> Unit)? = null
    private var cancelAction: (() -> Unit)? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val message = if (isTrialUser) {
            "The trial period of this applet has ended. Open it anyway?"
        } else {
            "This applet has expired. Open it anyway?"
        }
        return AlertDialog.Builder(requireContext())
                .setMessage(message)
                .setPositiveButton(R.string.fin_applet_confirm) { _, _ -> continueAction?.invoke() }
                .setNegativeButton(R.string.fin_applet_cancel) { _, _ -> cancelAction?.invoke() }
                .create()
    }

    /**
     * Back or a touch outside. The buttons do not come through here, so each way out runs one
     * action only.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        cancelAction?.invoke()
    }

    companion object {
        private const val TAG = "AppletExpiredFragment"

        /**
         * The dialog needs an activity to live in; from any other context nobody can be asked, so
         * the cancel action runs.
         */
        fun show(context: Context, isTrialUser: Boolean, onContinue: () -> Unit, onCancel: () -> Unit) {
            // Any other context, such as the application context, runs onCancel at once.
            val activity = context as? FragmentActivity
            if (activity == null) {
                onCancel()
                return
            }
            AppletExpiredFragment().also {
                it.isTrialUser = isTrialUser
                it.continueAction = onContinue
                it.cancelAction = onCancel
            }.show(activity.supportFragmentManager, TAG)
        }
    }
}
