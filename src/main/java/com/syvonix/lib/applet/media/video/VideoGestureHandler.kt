package com.syvonix.lib.applet.media.video

import android.view.MotionEvent

/**
 * Lets a full-screen gesture view drive a GestureEnabler: touches go to it while it is enabled.
 */
class VideoGestureHandler(private val gestureEnabler: GestureEnabler) {

    fun isDisabled(): Boolean = !gestureEnabler.isEnabled()

    /**
     * Whether the event is consumed is the enabler's answer.
     */
    fun handleTouchEvent(event: MotionEvent): Boolean = gestureEnabler.handleTouch(event)
}
