/*
 * Reports player errors to the page as onVideoError events through custom_event_onVideoEvent, with
 * the player id and message.
 */
package com.syvonix.lib.applet.media.video.listener

import com.syvonix.lib.applet.media.video.player.VideoPlayer
import com.syvonix.lib.applet.page.PageView2
import org.json.JSONObject

class ErrorEventReporter(
    private val pageCore: PageView2
) : VideoPlayer.ErrorListener {

    override fun onError(player: VideoPlayer, what: Int, extra: Int, errMsg: String?) {
        pageCore.callSubscribeHandler(
            "custom_event_onVideoEvent",
            JSONObject()
                .put("eventName", "onVideoError")
                .put("videoPlayerId", player.getVideoPlayerId())
                .put("errMsg", errMsg)
                .toString()
        )
    }
}
