package com.syvonix.lib.applet.media.video.listener

import android.content.Context
import android.view.OrientationEventListener

/**
 * Maps raw sensor degrees to three rotation buckets and reports only when the bucket changes.
 */
abstract class OrientationListener(context: Context?) : OrientationEventListener(context) {

    /**
     * -1 is never a bucket value, so the first reading always reports.
     */
    private var lastOrientation = -1

    final override fun onOrientationChanged(degrees: Int) {
        if (degrees == ORIENTATION_UNKNOWN) return
        val orientation = when {
            // For example, 30 or 330 gives 0, 120 gives -90 and 200 gives 90. An unknown
            // orientation reading of -1 is skipped above and never reported.
            degrees in 0..45 || degrees >= 315 -> 0
            degrees < 180 -> -90
            else -> 90
        }
        if (lastOrientation != orientation) {
            onRotationChanged(orientation)
            lastOrientation = orientation
        }
    }

    abstract fun onRotationChanged(rotation: Int)
}
