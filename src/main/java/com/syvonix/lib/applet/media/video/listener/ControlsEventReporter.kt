/*
 * Turns control-bar visibility toggles into onVideoControlsToggle events for the page. Each event
 * is a JSON string carrying the player id and the show flag, sent through the
 * custom_event_onVideoEvent subscription.
 */
package com.syvonix.lib.applet.media.video.listener

import com.syvonix.lib.applet.media.video.VideoController
import com.syvonix.lib.applet.media.video.player.PlayerControl
import com.syvonix.lib.applet.page.PageView2
import org.json.JSONObject

class ControlsEventReporter(
    private val pageCore: PageView2
) : VideoController.ControlBarsToggleListener {

    override fun onControlBarsToggled(player: PlayerControl, show: Boolean) {
        pageCore.callSubscribeHandler(
            "custom_event_onVideoEvent",
            JSONObject()
                .put("eventName", "onVideoControlsToggle")
                .put("videoPlayerId", player.getVideoPlayerId())
                .put("show", show)
                .toString()
        )
    }
}
