/*
 * Builds a black frame holding a TextureView under a VideoController, both filling it. bind sets
 * the ids that select this view's player in PlayerServiceManager's cache. When the texture
 * appears, the surface callbacks hand it to that player, and when it goes they clear the player's
 * surface. When the lookup finds no player, the safe call skips the hand-over. Whenever the view
 * is attached to a window again, it rebinds its controller.
 */
package com.syvonix.lib.applet.media.video

import android.content.Context
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView
import android.widget.FrameLayout
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.media.video.server.PlayerServiceManager

/**
 * The view of one video: the surface it plays on and its controller. Whichever container it is
 * attached to (the page or the full-screen window), it binds its controller to its player again.
 */
class PagePlayer(context: Context) : FrameLayout(context) {

    companion object {
        private const val TAG = "PagePlayer"
    }

    /**
     * The id is -1 until bind runs.
     */
    var pageId = -1
        private set

    var playerId = ""
        private set

    var isDanmuEnabled = false
        private set

    val textureView = TextureView(context)

    val controller = VideoController(context)

    init {
        setBackgroundColor(Color.BLACK)
        addView(textureView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(controller, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // Surface hand-over follows the texture's lifetime, so the player never keeps drawing on a
        // destroyed texture.
        textureView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                PlayerServiceManager.getCachedPlayer(pageId, playerId)?.setSurface(surface)
            }

            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
            }

            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                PlayerServiceManager.getCachedPlayer(pageId, playerId)?.setSurface(null as Surface?)
                // Returning true tells TextureView to release the SurfaceTexture itself once this
                // returns.
                return true
            }

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
            }
        }
    }

    fun bind(pageId: Int, playerId: String) {
        this.pageId = pageId
        this.playerId = playerId
    }

    fun setDanmuEnable(enable: Boolean) {
        isDanmuEnabled = enable
    }

    fun trace(msg: String) {
        // Prefixes each message with the page and player ids, for example "(3, v1) paused".
        FinAppTrace.d(TAG, "($pageId, $playerId) $msg")
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A view that was never bound has an empty playerId and does not bind its controller.
        if (playerId.isNotEmpty()) {
            controller.bindPlayer(this)
        }
    }
}
