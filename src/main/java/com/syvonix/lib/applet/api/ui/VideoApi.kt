/*
 * Answers operateVideoPlayer: finds the cached player of a page by its page id and videoPlayerId,
 * runs the action named by type, and reports success. A missing player or an unknown type fails
 * before any action.
 */
package com.syvonix.lib.applet.api.ui

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.interfaces.OnEventListener
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.media.video.server.PlayerServiceManager
import org.json.JSONObject

/**
 * operateVideoPlayer: the VideoContext calls (play, pause, stop, seek, requestFullScreen,
 * exitFullScreen) on a <video> the page inserted, found by its page ("webviewId", else the current
 * page) and "videoPlayerId".
 */
class VideoApi(private val activity: FinAppHomeActivity, onEventListener: OnEventListener) : BaseApi(activity) {

    override fun apis(): Array<String> = arrayOf("operateVideoPlayer")

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "operateVideoPlayer" -> {
                // With no webviewId the current page's id is used, or 0 when there is no current
                // page.
                val pageId = param.optInt("webviewId", activity.getCurrentPage()?.webViewId ?: 0)
                val player = PlayerServiceManager.getCachedPlayer(pageId, param.optString("videoPlayerId"))
                    ?: return callback.fail("$event:fail video player not found")
                // A seek to 2.5 seconds becomes 2500 ms; a missing data object or position seeks
                // to 0.
                when (param.optString("type")) {
                    "play" -> player.play()
                    "pause" -> player.pause()
                    "stop" -> player.stop()
                    // The position comes in seconds.
                    "seek" -> player.seekTo(((param.optJSONObject("data")?.optDouble("position") ?: 0.0) * 1000).toInt())
                    "requestFullScreen" -> player.enterFullscreen()
                    "exitFullScreen" -> player.exitFullscreen()
                    else -> return callback.fail("$event:fail unknown type")
                }
                // Reached only after a known type has run.
                callback.onSuccess(null)
            }
        }
    }
}
