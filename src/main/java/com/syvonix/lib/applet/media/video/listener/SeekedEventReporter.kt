/*
 * Sends an onVideoSeeked event to the page after a seek, with the player id and the player's
 * current position read at that moment.
 */
package com.syvonix.lib.applet.media.video.listener

import com.syvonix.lib.applet.media.video.player.VideoPlayer
import com.syvonix.lib.applet.page.PageView2
import org.json.JSONObject

class SeekedEventReporter(
    private val pageCore: PageView2
) : VideoPlayer.SeekListener {

    override fun onSeeked(player: VideoPlayer) {
        pageCore.callSubscribeHandler(
            "custom_event_onVideoEvent",
            JSONObject().apply {
                put("eventName", "onVideoSeeked")
                put("videoPlayerId", player.getVideoPlayerId())
                // The position is divided by 1000 before sending, so the page gets it in units a
                // thousand times coarser than the player reports.
                put("position", player.getCurrentPosition() / 1000)
            }.toString()
        )
    }
}
