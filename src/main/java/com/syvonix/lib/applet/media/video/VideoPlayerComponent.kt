package com.syvonix.lib.applet.media.video

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.syvonix.lib.applet.media.video.listener.BufferEventReporter
import com.syvonix.lib.applet.media.video.listener.ControlsEventReporter
import com.syvonix.lib.applet.media.video.listener.ErrorEventReporter
import com.syvonix.lib.applet.media.video.listener.SeekedEventReporter
import com.syvonix.lib.applet.media.video.listener.StateEventReporter
import com.syvonix.lib.applet.media.video.listener.TimeUpdateEventReporter
import com.syvonix.lib.applet.media.video.listener.WaitingEventReporter
import com.syvonix.lib.applet.media.video.player.PlayerControl
import com.syvonix.lib.applet.media.video.server.PlayerServiceManager
import com.syvonix.lib.applet.media.video.server.PlayerWindowManager
import com.syvonix.lib.applet.model.PlayerOptions
import com.syvonix.lib.applet.page.PageView2
import com.syvonix.lib.applet.page.components.coverview.model.Position

/**
 * The videos inserted in one page: each has a container laid over the page at the position the
 * page gives (in dp), showing its player, whose events go to the page as
 * custom_event_onVideoEvent.
 */
class VideoPlayerComponent(
    private val activity: Activity,
    val pageId: Int,
    private val pageCore: PageView2,
    private val layer: FrameLayout
) {

    private val containers = HashMap<String, FrameLayout>()

    init {
        // Registered on creation and unregistered only by release, so every component has to be
        // released.
        PlayerWindowManager.registerPlayer(this)
    }

    /**
     * The container of a player in this page, made on first use.
     */
    fun getPlayerContainer(playerId: String): ViewGroup {
        // Added at 0 x 0 with no margins; layout gives it its place. It stays in the layer until
        // removeVideoPlayer.
        return containers.getOrPut(playerId) {
            FrameLayout(activity).also { layer.addView(it, FrameLayout.LayoutParams(0, 0)) }
        }
    }

    fun getPlayer(playerId: String): PlayerControl? = PlayerServiceManager.getCachedPlayer(pageId, playerId)

    fun insertVideoPlayer(options: PlayerOptions) {
        val container = getPlayerContainer(options.videoPlayerId)
        layout(container, options.position, options.hide)
        PlayerServiceManager.getOrCreatePlayer(activity, pageId, options.videoPlayerId) { player ->
            player.pageView = pageCore
            player.addListener(StateEventReporter(pageCore))
            player.addListener(TimeUpdateEventReporter(pageCore))
            player.addListener(ErrorEventReporter(pageCore))
            player.addListener(BufferEventReporter(pageCore))
            player.addListener(WaitingEventReporter(pageCore))
            player.addListener(SeekedEventReporter(pageCore))
            player.pagePlayer.controller.setOnControlBarsToggleListener(ControlsEventReporter(pageCore))
            player.options = options
            // A player in full screen stays in the full-screen window rather than moving into this
            // container.
            if (!player.isFullscreen()) {
                player.attachTo(container)
            }
        }
    }

    fun updateVideoPlayer(options: PlayerOptions) {
        layout(getPlayerContainer(options.videoPlayerId), options.position, options.hide)
        getPlayer(options.videoPlayerId)?.options = options
    }

    fun removeVideoPlayer(playerId: String) {
        PlayerServiceManager.releasePlayer(pageId, playerId)
        // The player is released before its container leaves the layer.
        containers.remove(playerId)?.let { layer.removeView(it) }
    }

    /**
     * The page is left by a route of mode ("push": a page opens over it, "pop": it closes): its
     * first playing video whose pictureInPictureMode holds mode goes on in the picture-in-picture
     * view over the activity.
     */
    fun enterPictureInPicture(mode: String) {
        // HashMap keys have no defined order, so among several playing videos the one chosen is
        // arbitrary. With none playing, nothing happens.
        val player = containers.keys.mapNotNull { getPlayer(it) }
            .firstOrNull { it.isPlaying && it.options?.pictureInPictureMode?.contains(mode) == true } ?: return
        PlayerWindowManager.getPlayerWindow(activity).showPip(player)
    }

    fun pauseAll() {
        containers.keys.forEach { getPlayer(it)?.pause() }
    }

    fun stopAll() {
        containers.keys.forEach { getPlayer(it)?.stop() }
    }

    /**
     * Releases every player of the page and forgets the page.
     */
    fun release() {
        // Copied because removeVideoPlayer removes keys from containers; iterating the live key
        // set would throw ConcurrentModificationException.
        ArrayList(containers.keys).forEach { removeVideoPlayer(it) }
        PlayerWindowManager.unregisterPlayer(this)
    }

    private fun layout(container: View, position: Position?, hide: Boolean?) {
        // dp to px, truncated: left 10 dp at density 2.75 gives 27 px.
        val density = activity.resources.displayMetrics.density
        val lp = container.layoutParams as FrameLayout.LayoutParams
        // A field that is absent keeps its previous value. Without a position the container stays
        // 0 x 0.
        position?.let {
            it.left?.let { v -> lp.leftMargin = (v * density).toInt() }
            it.top?.let { v -> lp.topMargin = (v * density).toInt() }
            it.width?.let { v -> lp.width = (v * density).toInt() }
            it.height?.let { v -> lp.height = (v * density).toInt() }
        }
        container.layoutParams = lp
        // A null hide counts as shown.
        container.visibility = if (hide == true) View.GONE else View.VISIBLE
    }
}
