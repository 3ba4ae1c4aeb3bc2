/*
 * Process-wide keyboard state across an activity's pause and resume. onActivityPaused remembers a
 * focused input that holds the keyboard, then hides the keyboard. onActivityResumed brings the
 * keyboard back for that input once and clears the reference.
 */
package com.syvonix.lib.applet.page

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import com.syvonix.lib.applet.engine.input.textarea.isHoldKeyboard
import java.lang.ref.WeakReference

/**
 * The soft keyboard across the applet activity's pauses: it goes away on pause, and comes back on
 * resume for an input that holds the keyboard.
 */
object KeyboardHelper {

    /**
     * Weak, so a remembered input can still be garbage-collected if its activity goes away before
     * resuming.
     */
    private var heldInput: WeakReference<View>? = null

    fun showSoftInput(activity: Activity) {
        val view = activity.currentFocus ?: activity.window.decorView
        view.requestFocus()
        inputMethodManager(activity)?.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    fun onActivityPaused(activity: Activity) {
        val focus = activity.currentFocus
        heldInput = if (focus is EditText && focus.isHoldKeyboard()) WeakReference(focus) else null
        inputMethodManager(activity)?.hideSoftInputFromWindow(activity.window.decorView.windowToken, 0)
    }

    fun onActivityResumed(activity: Activity) {
        val view = heldInput?.get() ?: return
        // Cleared first, so a later resume without a new pause shows nothing.
        heldInput = null
        // Posted so that focus and the keyboard request run after the resume has finished.
        view.post {
            view.requestFocus()
            inputMethodManager(activity)?.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    private fun inputMethodManager(activity: Activity): InputMethodManager? {
        return activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
    }
}
