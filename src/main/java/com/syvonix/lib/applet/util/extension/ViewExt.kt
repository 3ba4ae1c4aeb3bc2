package com.syvonix.lib.applet.util.extension

import android.view.View

/**
 * True while the view is set VISIBLE (its parents are not looked at).
 */
fun View.isViewVisible(): Boolean = visibility == View.VISIBLE
