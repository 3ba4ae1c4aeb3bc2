package com.syvonix.lib.applet.media.video

import android.view.View
import com.syvonix.lib.applet.media.video.server.PlayerServiceManager

/**
 * The close button of the picture-in-picture view: it pauses the player the view shows, detaches
 * the view from it and hides the view.
 */
internal class CloseClickListener(private val pipView: PipPlayerView) : View.OnClickListener {
    override fun onClick(v: View?) {
        // When no player is cached for these ids, the view is still released and hidden.
        PlayerServiceManager.getCachedPlayer(pipView.pageId, pipView.playerId)?.pause()
        pipView.release()
        pipView.visibility = View.GONE
    }
}
