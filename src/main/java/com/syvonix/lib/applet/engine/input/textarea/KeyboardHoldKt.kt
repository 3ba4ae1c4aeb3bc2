/*
 * Keeps a per-EditText "hold keyboard" flag in the view's tag. Only a stored Boolean true reads as
 * held.
 */
package com.syvonix.lib.applet.engine.input.textarea

import android.widget.EditText
import com.syvonix.uniplugins_mopsdk.R

internal fun EditText.setHoldKeyboard(hold: Boolean) {
    setTag(R.id.fin_applet_hold_keyboard, hold)
}

internal fun EditText.isHoldKeyboard(): Boolean {
    return getTag(R.id.fin_applet_hold_keyboard) == true
}
