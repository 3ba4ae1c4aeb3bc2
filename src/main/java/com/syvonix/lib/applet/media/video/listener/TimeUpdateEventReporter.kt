/*
 * Relays playback progress to the page as an onVideoTimeUpdate event. The event carries duration,
 * current time and player id, and is sent through custom_event_onVideoEvent.
 */
package com.syvonix.lib.applet.media.video.listener

import com.syvonix.lib.applet.media.video.player.VideoPlayer
import com.syvonix.lib.applet.page.PageView2
import org.json.JSONObject

class TimeUpdateEventReporter(
    private val pageCore: PageView2
) : VideoPlayer.OnProgressListener {

    override fun onProgress(player: VideoPlayer, position: Int, duration: Int) {
        // Both Int values are divided by 1000 and truncated. For example, position 12345 and
        // duration 60999 are sent as currentTime 12 and duration 60.
        JSONObject().put("eventName", "onVideoTimeUpdate")
            .put("duration", duration / 1000)
            .put("currentTime", position / 1000)
            .put("videoPlayerId", player.getVideoPlayerId())
            .toString().run {
                pageCore.callSubscribeHandler("custom_event_onVideoEvent", this)
            }
    }
}
