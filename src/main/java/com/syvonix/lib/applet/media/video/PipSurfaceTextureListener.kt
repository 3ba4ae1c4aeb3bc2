package com.syvonix.lib.applet.media.video

import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView
import com.syvonix.lib.applet.media.video.server.PlayerServiceManager

/**
 * Hands the picture-in-picture view's surface to the player it shows, and takes it back when the
 * surface goes away.
 */
internal class PipSurfaceTextureListener(private val pipView: PipPlayerView) : TextureView.SurfaceTextureListener {

    /**
     * Looked up on every callback, so it follows the ids the pip view holds at that moment. It is
     * null when no player is cached under them.
     */
    private fun player() = PlayerServiceManager.getCachedPlayer(pipView.pageId, pipView.playerId)

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        player()?.setSurface(surface)
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        // The player lets go of the surface before returning true releases it.
        player()?.setSurface(null as Surface?)
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
    }
}
