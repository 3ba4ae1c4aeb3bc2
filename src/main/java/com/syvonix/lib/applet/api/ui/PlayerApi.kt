package com.syvonix.lib.applet.api.ui

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.api.media.InnerAudioContextManager
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.media.video.server.PlayerServiceManager
import org.json.JSONObject

/**
 * requestBackgroundPlayback and exitBackgroundPlayback: a <video> player (found by "webviewId",
 * else the current page, and "videoPlayerId") goes on playing in the player service when the page
 * leaves, or comes back from it. The inner audio contexts, named by "innerAudioContextId", play
 * through InnerAudioContextManager and report their events as "onInnerAudio".
 */
class PlayerApi(private val activity: FinAppHomeActivity) : BaseApi(activity) {

    /**
     * Created on first access; onPause counts as one too.
     */
    private val audioContexts by lazy { InnerAudioContextManager(activity) }

    override fun apis(): Array<String> = arrayOf("requestBackgroundPlayback", "exitBackgroundPlayback",
        "createInnerAudioContext", "setInnerAudioOption", "operateInnerAudioContext", "destroyInnerAudioContext")

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        // Covers create, operate and destroy, which all end in "InnerAudioContext". Success is
        // answered whatever the manager did.
        if (event.endsWith("InnerAudioContext") || event == "setInnerAudioOption") {
            invokeAudio(event, param)
            return callback.onSuccess(null)
        }
        // A missing webviewId means the current page, or 0 when there is none.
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

    /** "play" takes the same options as create and setInnerAudioOption; "seek" takes "currentTime" in seconds. */
    private fun invokeAudio(event: String, param: JSONObject) {
        val id = param.optString("innerAudioContextId")
        val src = param.optString("src")
        // Every option is read for every call; absent ones take defaults: startTime 0, autoplay
        // and loop false, volume and playbackRate 1.
        val startTime = param.optInt("startTime")
        val autoplay = param.optBoolean("autoplay")
        val loop = param.optBoolean("loop")
        val volume = param.optDouble("volume", 1.0).toFloat()
        val playbackRate = param.optDouble("playbackRate", 1.0).toFloat()
        // setInnerAudioOption and "play" pass absent options with those defaults rather than
        // leaving them out. An unknown operationType does nothing, and currentTime is truncated:
        // 2.7 seeks to 2.
        when (event) {
            "createInnerAudioContext" -> audioContexts.createContext(id, src, startTime, autoplay, loop, volume, playbackRate)
            "setInnerAudioOption" -> audioContexts.updateContext(id, src, startTime, autoplay, loop, volume, playbackRate)
            "destroyInnerAudioContext" -> audioContexts.destroyContext(id)
            else -> when (param.optString("operationType")) {
                "play" -> audioContexts.updateContext(id, src, startTime, autoplay, loop, volume, playbackRate)
                "pause" -> audioContexts.pauseContext(id)
                "stop" -> audioContexts.stopContext(id)
                "seek" -> audioContexts.seekContext(id, param.optInt("currentTime"))
            }
        }
    }

    override fun onPause() {
        // Every audio context pauses with the host; nothing here resumes them.
        audioContexts.pauseAll()
    }
}
