/*
 * Stacks two hidden players in a transparent frame: a floating PipPlayerView and a PagePlayer that
 * fills the frame. showFullscreen and hideFullscreen only flip the page player's visibility and
 * return it, so a caller can configure it in the same expression.
 */
package com.syvonix.lib.applet.media.video

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.view.View
import android.widget.FrameLayout

class FullscreenContainer(context: Context) : FrameLayout(context) {

    private val pipPlayer: PipPlayerView
    private val fullscreenPlayer: PagePlayer

    private var clipRect: Rect? = null

    init {
        pipPlayer = PipPlayerView(context).apply {
            // The lambda has no receiver, so visibility here is the pip view's, from the enclosing
            // apply; the container itself stays visible.
            setOnInternalClose {
                this@FullscreenContainer.clipRect = null
                visibility = View.GONE
            }
        }

        fullscreenPlayer = PagePlayer(context).apply {
            visibility = View.GONE
            tag = "FullscreenPlayer"
        }

        setBackgroundColor(Color.TRANSPARENT)
        pipPlayer.visibility = View.GONE

        addView(pipPlayer)
        // Added after the pip view, so the page player draws on top when both are visible; -1 is
        // MATCH_PARENT for width and height.
        addView(fullscreenPlayer, LayoutParams(-1, -1))
    }

    fun showFullscreen(): PagePlayer {
        return fullscreenPlayer.apply { visibility = View.VISIBLE }
    }

    fun hideFullscreen(): PagePlayer {
        return fullscreenPlayer.apply { visibility = View.GONE }
    }

}
