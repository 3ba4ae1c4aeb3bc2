package com.syvonix.lib.applet.media.video

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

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
                visibility = View.VISIBLE
            }

            override fun onChildViewRemoved(parent: View?, child: View?) {
                visibility = if (childCount > 0) View.VISIBLE else View.GONE
            }
        })
    }

    init {
        setBackgroundColor(Color.TRANSPARENT)
        addView(pipPlayer)
        addView(playerContainer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    private val unboundPlayer by lazy { PagePlayer(context) }

    fun getPlayerContainer(): ViewGroup = playerContainer

    /**
     * The player now in full screen; with none, an unbound one, whose ids match no player.
     */
    fun getAttachedPlayer(): PagePlayer {
        return playerContainer.getChildAt(0) as? PagePlayer ?: unboundPlayer
    }
}
