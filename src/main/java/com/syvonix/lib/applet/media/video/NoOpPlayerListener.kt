/*
 * A shared state listener that ignores every change, for places that must register one.
 */
package com.syvonix.lib.applet.media.video

import com.syvonix.lib.applet.media.video.player.VideoPlayer

internal object NoOpPlayerListener : VideoPlayer.OnStateChangedListener {
    override fun onStateChanged(player: VideoPlayer, state: Int) {
        // No operation.
    }
}
