package com.syvonix.lib.applet.media.video.gesture

/**
 * Callbacks for video gestures and control actions.
 */
interface GestureListener {

    fun onGestureStart()

    fun onGestureEnd()

    fun onGestureCancel()

    fun onMuteToggle()

    fun onFullscreenToggle()

    fun onPlayPauseToggle()

    fun onSingleTap()

    /**
     * Position is a Float; its range is set by the caller.
     */
    fun onSeekChanged(position: Float)

    fun onSeekEnd()

    fun onBrightnessChanged(brightness: Float)

    fun onVolumeChanged(volume: Float)
}
