/*
 * Watches player info callbacks and tells the page onVideoWaiting when buffering starts, sending
 * the player id through custom_event_onVideoEvent.
 */
package com.syvonix.lib.applet.media.video.listener

import android.media.MediaPlayer
import com.syvonix.lib.applet.media.video.player.VideoPlayer
import com.syvonix.lib.applet.page.PageView2
import org.json.JSONObject

class WaitingEventReporter(
    private val pageCore: PageView2
) : VideoPlayer.OnInfoListener {

    override fun onWaiting(player: VideoPlayer, what: Int, extra: Int) {
        JSONObject().run {
            // Only MEDIA_INFO_BUFFERING_START produces an event. Every other what code, and the
            // extra value, is ignored and nothing is sent.
            when (what) {
                MediaPlayer.MEDIA_INFO_BUFFERING_START -> put("eventName", "onVideoWaiting")
                else -> null
            }
        }?.run {
            put("videoPlayerId", player.getVideoPlayerId())
            pageCore.callSubscribeHandler("custom_event_onVideoEvent", toString())
        }
    }
}
