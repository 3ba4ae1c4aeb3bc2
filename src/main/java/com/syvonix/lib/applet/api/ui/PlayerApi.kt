package com.syvonix.lib.applet.api.ui

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.media.video.server.PlayerServiceManager
import org.json.JSONObject

/**
 * requestBackgroundPlayback and exitBackgroundPlayback: a <video> player (found by "webviewId",
 * else the current page, and "videoPlayerId") goes on playing in the player service when the page
 * leaves, or comes back from it.
 */
class PlayerApi(private val activity: FinAppHomeActivity) : BaseApi(activity) {

    override fun apis(): Array<String> = arrayOf("requestBackgroundPlayback", "exitBackgroundPlayback")

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        val pageId = param.optInt("webviewId", activity.getCurrentPage()?.webViewId ?: 0)
        val player = PlayerServiceManager.getCachedPlayer(pageId, param.optString("videoPlayerId"))
            ?: return callback.fail("$event:fail video player not found")
        when (event) {
            "requestBackgroundPlayback" -> player.startBackgroundPlay()
            "exitBackgroundPlayback" -> player.stopBackgroundPlay()
            else -> return
        }
        callback.onSuccess(null)
    }
}
