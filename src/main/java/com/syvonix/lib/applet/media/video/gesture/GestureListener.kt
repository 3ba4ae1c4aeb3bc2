/*
 * Declares callbacks for single and double taps and for seek, volume and brightness gestures. Each
 * of those three has start, changed and end calls, and the changed call carries a float.
 */
package com.syvonix.lib.applet.media.video.gesture

interface GestureListener {

    fun onDoubleTap()

    fun onVolumeStart()

    fun onSeekEnd()

    fun onBrightnessStart()

    fun onBrightnessEnd()

    fun onVolumeEnd()

    fun onSingleTap()

    fun onSeekChanged(position: Float)

    fun onSeekStart()

    fun onBrightnessChanged(brightness: Float)

    fun onVolumeChanged(volume: Float)
}
