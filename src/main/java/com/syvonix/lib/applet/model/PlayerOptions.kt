/*
 * Holds a video player's attributes and turns them into Android View visibility constants,
 * millisecond values and resolved file paths. Most attributes are nullable, so an unset value can
 * be told apart from an explicit false. Some flags treat null as on (`!= false`) and others treat
 * it as off (`== true`). Callers that want the initial seek must call setInitialTimeWillWork
 * first, and getInitialTimeInMillSeconds then offers the time until one callback reports success.
 * getSource and the poster getters use the page's app config to map sources onto local files, and
 * source failures go back to the page as an onVideoError event.
 */
package com.syvonix.lib.applet.model

import android.util.Patterns
import android.view.View
import com.syvonix.lib.applet.page.components.coverview.model.Position
import com.syvonix.lib.applet.pagecore.IPageView
import com.syvonix.lib.applet.util.extension.isFinFileUrl
import com.syvonix.lib.applet.util.extension.notExists
import com.syvonix.lib.applet.util.extension.valueOrDefault
import org.json.JSONObject

data class PlayerOptions(
    var controls: Boolean?,
    val danmuBtn: Boolean?,
    val enableDanmu: Boolean?,
    var autoplay: Boolean?,
    var danmuList: List<DanmuItem>?,
    var loop: Boolean?,
    var muted: Boolean?,
    var initialTime: Float?,
    var direction: Int?,
    var showProgress: Boolean?,
    var showFullscreenBtn: Boolean?,
    var showPlayBtn: Boolean?,
    var showCenterPlayBtn: Boolean?,
    var enableProgressGesture: Boolean?,
    var objectFit: String?,
    var poster: String?,
    var showMuteBtn: Boolean?,
    var title: String?,
    var playBtnPosition: String?,
    var enablePlayGesture: Boolean?,
    var autoPauseIfNavigate: Boolean?,
    var autoPauseIfOpenNative: Boolean?,
    var vslideGesture: Boolean?,
    var vslideGestureInFullscreen: Boolean?,
    var showCastingButton: Boolean?,
    var pictureInPictureMode: Array<String>?,
    var pictureInPictureShowProgress: Boolean?,
    var enableAutoRotation: Boolean?,
    var showScreenLockButton: Boolean?,
    var showSnapshotButton: Boolean?,
    var showBackgroundPlaybackButton: Boolean?,
    var backgroundPoster: String?,

    var position: Position?,
    var videoPlayerId: String,
    var src: String?,
    var hide: Boolean?,
    var duration: Float?
) {

    /**
     * Stays null until setInitialTimeWillWork sets it true, and the initial seek is offered only
     * while it is true. A successful callback sets it false, so the seek is not repeated.
     */
    private var willInitialTimeWork: Boolean? = null

    companion object {
        private const val TAG = "PlayerOptions"

        /**
         * Maps a flag to VISIBLE or GONE, so a hidden view takes no layout space.
         */
        private fun visibility(show: Boolean): Int {
            return if (show) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }
    }

    val isDanmuEnable: Boolean
        get() = enableDanmu == true

    val danmuViewVisibility: Int
        get() = visibility(isDanmuEnable)

    val danmuBtnVisibility: Int
        get() = visibility(danmuBtn == true)

    val isAutoRotationEnable: Boolean
        get() = enableAutoRotation == true

    /**
     * Null counts as enabled, and only an explicit false turns the gesture off.
     */
    val isProgressGestureEnable: Boolean
        get() = enableProgressGesture != false

    val bottomPlayBtnVisibility: Int
        get() {
            // Neither the button's own flag nor controls may be false. With controls set to false
            // the button is hidden even when showPlayBtn is true.
            val visible = showPlayBtn != false && controls != false
            return visibility(visible)
        }

    val centerPlayBtnVisibility: Int
        get() {
            val visible = showCenterPlayBtn != false && controls != false
            return visibility(visible)
        }

    /**
     * Converts seconds to milliseconds and truncates the result. A duration of 1.5 gives 1500, and
     * a null duration gives 0.
     */
    val durationInMillSeconds: Int
        get() = (1000 * (duration ?: 0f)).toInt()


    /**
     * The callback receives initialTime in milliseconds: 2.25 gives 2250, and null gives 0. If the
     * callback returns false the seek stays armed, so a later call tries it again.
     */
    fun getInitialTimeInMillSeconds(callback: (time: Int) -> Boolean) {
        if (willInitialTimeWork == true) {
            val result = callback((1000 * (initialTime ?: 0f)).toInt())
            if (result) {
                willInitialTimeWork = false
            }
        }
    }

    fun setInitialTimeWillWork() {
        willInitialTimeWork = true
    }

    fun getSource(pageCore: IPageView, callback: (src: String) -> Unit) {
        // Errors are sent to the page as a JSON string carrying eventName, videoPlayerId and
        // errMsg, under the custom_event_onVideoEvent subscription.
        val onVideoError: (errMsg: String) -> Unit = { errMsg ->
            val json = JSONObject()
                    .put("eventName", "onVideoError")
                    .put("videoPlayerId", videoPlayerId)
                    .put("errMsg", errMsg)
                    .toString()

            pageCore.callSubscribeHandler("custom_event_onVideoEvent", json)
        }

        // A null or empty src reports an error, and the callback is never called.
        if (src.isNullOrEmpty()) {
            onVideoError("src is null or empty")
            return
        }

        val appConfig = pageCore.getAppConfig()
        // A src that matches the web URL pattern is passed through unchanged. Any other value is
        // treated as a local file and resolved through the app config.
        if (Patterns.WEB_URL.matcher(src!!).matches()) {
            callback(src!!)
        } else {
            val file = appConfig.getLocalFile(pageCore.getContext(), src!!)
            // A missing local file is reported as an error, and no path is passed to the callback.
            if (file.notExists()) {
                onVideoError("src(${this.src}) not exists")
                return
            }
            callback(file.absolutePath)
        }
    }

    fun getFitMode(): String? {
        return objectFit.valueOrDefault("contain")
    }

    fun getBackgroundPoster(pageCore: IPageView): String? {
        // Only values that isFinFileUrl accepts are mapped to an absolute local path, and all
        // other values are returned as given.
        return if (isFinFileUrl(backgroundPoster)) {
            val appConfig = pageCore.getAppConfig()
            appConfig.getLocalFileAbsolutePath(pageCore.getContext(), backgroundPoster!!)
        } else {
            return backgroundPoster
        }
    }

    fun getPoster(pageCore: IPageView): String? {
        return if (isFinFileUrl(poster)) {
            val appConfig = pageCore.getAppConfig()
            appConfig.getLocalFileAbsolutePath(pageCore.getContext(), poster!!)
        } else {
            return poster
        }
    }

    fun getFullscreenBtnVisibility(): Int {
        val visible = showFullscreenBtn != false
        return visibility(visible)
    }

    fun getMutedBtnVisibility(): Int {
        // Unlike the fullscreen button, the mute button stays hidden unless showMuteBtn is
        // explicitly true.
        val visible = showMuteBtn == true
        return visibility(visible)
    }

    fun getPlayButtonPosition(): String {
        // A null position falls back to bottom.
        return playBtnPosition ?: "bottom"
    }
}

/**
 * Gives false for a null receiver and for a block that returns false. Callers can therefore test
 * options that may still be null.
 */
fun PlayerOptions?.isAttributeEnable(block: (PlayerOptions) -> Boolean): Boolean {
    return this?.run(block) == true
}

fun PlayerOptions?.visibility(block: (PlayerOptions) -> Boolean): Int {
    return if (isAttributeEnable(block)) View.VISIBLE else View.GONE
}

fun PlayerOptions?.isPlayGestureEnable(): Boolean {
    return isAttributeEnable {
        it.enablePlayGesture == true
    }
}

fun PlayerOptions?.autoPauseIfOpenNative(): Boolean {
    return isAttributeEnable {
        // Unlike the other flags here, an unset autoPauseIfOpenNative counts as true. Null options
        // still give false.
        it.autoPauseIfOpenNative ?: true
    }
}
