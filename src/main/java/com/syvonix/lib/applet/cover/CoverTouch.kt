package com.syvonix.lib.applet.cover

import android.view.MotionEvent
import kotlin.math.abs

/**
 * Tap detection shared by the image and text covers: a tap is a release within 10px of the press,
 * with no cancel in between.
 */
internal class CoverTapTracker {

    private var downX = 0f
    private var downY = 0f
    private var tracking = false

    /** Returns true when event ends a tap. */
    fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
                tracking = true
            }
            MotionEvent.ACTION_MOVE -> {
                // Moving more than 10px on either axis ends the tap for this gesture. Coming back
                // within range does not restore it.
                if (abs(event.x - downX) > 10 || abs(event.y - downY) > 10) {
                    tracking = false
                }
            }
            // The flag is reset on release, so a later UP with no DOWN before it is not taken as a
            // tap.
            MotionEvent.ACTION_UP -> return tracking.also { tracking = false }
            MotionEvent.ACTION_CANCEL -> tracking = false
        }
        return false
    }
}
