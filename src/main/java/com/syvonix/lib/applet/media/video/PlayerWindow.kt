package com.syvonix.lib.applet.media.video

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.syvonix.lib.applet.media.video.player.PlayerControl
import com.syvonix.lib.applet.media.video.server.PlayerServiceManager
import com.syvonix.lib.applet.util.extension.dpToPxRound

/**
 * The window-wide layer over an activity's content that holds a video in full screen, and the
 * picture-in-picture view. The full-screen container shows only while a player is in it.
 */
internal class PlayerWindow(context: Context) : FrameLayout(context) {

    private val pipPlayer: PipPlayerView = PipPlayerView(context).apply {
        visibility = View.GONE
        setOnInternalClose { visibility = View.GONE }
    }

    private val playerContainer = FrameLayout(context).apply {
        setBackgroundColor(Color.BLACK)
        visibility = View.GONE
        setOnHierarchyChangeListener(object : OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View?, child: View?) {
                // Shown as soon as a player is added.
                visibility = View.VISIBLE
            }

            override fun onChildViewRemoved(parent: View?, child: View?) {
                // Posted because childCount can still count the child being removed during this
                // callback. A child added in the meantime keeps it visible.
                post { visibility = if (childCount > 0) View.VISIBLE else View.GONE }
            }
        })
    }

    init {
        setBackgroundColor(Color.TRANSPARENT)
        // A small 16:9 view in the top left corner; the user drags it where it should be.
        addView(pipPlayer, LayoutParams(200.dpToPxRound(context), 112.dpToPxRound(context)))
        // Added after the pip view, so the full-screen container draws over it.
        addView(playerContainer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /**
     * Made only when asked for with nothing in full screen.
     */
    private val unboundPlayer by lazy { PagePlayer(context) }

    fun getPlayerContainer(): ViewGroup = playerContainer

    /** Shows player in the picture-in-picture view. */
    fun showPip(player: PlayerControl) {
        pipPlayer.setPlayer(player)
    }

    /** Takes the picture-in-picture view down, if shown; its player draws on its own view again. */
    fun hidePip() {
        if (pipPlayer.visibility != View.VISIBLE) {
            return
        }
        // Found by the ids the pip view holds before release() is called on it.
        val player = PlayerServiceManager.getCachedPlayer(pipPlayer.pageId, pipPlayer.playerId)
        pipPlayer.release()
        pipPlayer.visibility = View.GONE
        // Without a texture on the page view, the player gets a surface when that texture becomes
        // available.
        player?.pagePlayer?.textureView?.surfaceTexture?.let { player.setSurface(it) }
    }

    /**
     * The player now in full screen; with none, an unbound one, whose ids match no player.
     */
    fun getAttachedPlayer(): PagePlayer {
        // Only the first child counts; a child that is not a PagePlayer also gives the unbound
        // one.
        return playerContainer.getChildAt(0) as? PagePlayer ?: unboundPlayer
    }
}
