/*
 * Hides the soft keyboard for an activity's window and shows it for a given view; either call does
 * nothing when the input method service is unavailable.
 */
package com.syvonix.lib.applet.utils

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

/**
 * Showing and hiding the soft keyboard.
 */
object ActivityUtils {

    @JvmStatic
    fun hideSoftInput(activity: Activity) {
        // With no focused view, the decor view still carries the window's token, so hiding works.
        val view = activity.currentFocus ?: activity.window.decorView
        val manager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        manager?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    @JvmStatic
    fun showSoftInput(view: View) {
        view.requestFocus()
        val manager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        manager?.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }
}
