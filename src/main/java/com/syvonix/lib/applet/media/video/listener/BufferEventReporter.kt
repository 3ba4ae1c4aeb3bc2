/*
 * Forwards buffering updates from a VideoPlayer to the page as an onVideoProgress event. The event
 * goes through the custom_event_onVideoEvent subscription as a JSON string holding the player id
 * and the buffered value unchanged.
 */
package com.syvonix.lib.applet.media.video.listener

import com.syvonix.lib.applet.media.video.player.VideoPlayer
import com.syvonix.lib.applet.page.PageView2
import org.json.JSONObject

class BufferEventReporter(
    private val pageCore: PageView2
) : VideoPlayer.BufferingListener {

    override fun onBufferUpdate(player: VideoPlayer, buffered: Int) {
        pageCore.callSubscribeHandler(
            "custom_event_onVideoEvent",
            JSONObject()
                .put("eventName", "onVideoProgress")
                .put("videoPlayerId", player.getVideoPlayerId())
                .put("buffered", buffered)
                .toString()
        )
    }
}
