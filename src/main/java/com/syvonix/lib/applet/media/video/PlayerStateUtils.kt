package com.syvonix.lib.applet.media.video

import android.content.pm.ActivityInfo
import com.syvonix.lib.applet.media.video.player.PlayerControl

internal object PlayerStateUtils {

    /**
     * A video wider than it is high goes full screen in landscape, any other in portrait.
     */
    fun getAutoOrientation(player: PlayerControl): Int {
        val videoPlayer = player.videoPlayer
        // Equal sides, whether square or both 0, give portrait.
        return if (videoPlayer.videoWidth > videoPlayer.videoHeight) {
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }
}
