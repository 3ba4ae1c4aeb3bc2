/*
 * Maps player state changes to page events and sends each one as JSON through
 * custom_event_onVideoEvent, tagged with the player id. Only five state groups produce an event;
 * any other state sends nothing.
 */
package com.syvonix.lib.applet.media.video.listener

import com.syvonix.lib.applet.media.video.player.VideoPlayer
import com.syvonix.lib.applet.page.PageView2
import org.json.JSONObject

class StateEventReporter(
    private val pageCore: PageView2
) : VideoPlayer.OnStateChangedListener {

    override fun onStateChanged(player: VideoPlayer, state: Int) {
        // JSONObject.put returns the same object, so each branch yields the JSON. The else branch
        // yields null, which skips the ?.run block below, so no event is sent.
        JSONObject().run {
            when (state) {
                VideoPlayer.STATE_PREPARING -> {
                    put("eventName", "onVideoPreloadedMetaData")
                }
                VideoPlayer.STATE_PREPARED -> {
                    // Only the prepared state carries metadata. Duration is sent as the player
                    // returns it, without the division by 1000 used by the progress and seek
                    // reporters.
                    put("eventName", "onVideoLoadedMetaData")
                        .put("width", player.getVideoWidth())
                        .put("height", player.getVideoHeight())
                        .put("duration", player.getDuration())
                }
                VideoPlayer.STATE_STARTED -> {
                    put("eventName", "onVideoPlay")
                }
                // Paused and stopped are both reported to the page as onVideoPause.
                VideoPlayer.STATE_PAUSED, VideoPlayer.STATE_STOPPED -> {
                    put("eventName", "onVideoPause")
                }
                VideoPlayer.STATE_COMPLETED -> {
                    put("eventName", "onVideoEnded")
                }
                else -> null
            }
        }?.run {
            put("videoPlayerId", player.getVideoPlayerId())
            pageCore.callSubscribeHandler("custom_event_onVideoEvent", toString())
        }
    }
}
