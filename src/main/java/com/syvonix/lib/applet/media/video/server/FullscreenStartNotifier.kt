/*
 * Tells one fullscreen callback that a player entered fullscreen, passing its page and player ids,
 * true, and the activity's requestedOrientation as read when invoked.
 */
package com.syvonix.lib.applet.media.video.server

import android.app.Activity
import com.syvonix.lib.applet.media.video.server.PlayerWindowManager.FullscreenCallback

internal class FullscreenStartNotifier(
    private val activity: Activity,
    orientation: Int,
    requestedOrientation: Int,
    private val pageId: Int,
    private val playerId: String
) : (FullscreenCallback) -> Unit {
    override fun invoke(it: FullscreenCallback) {
        it.onFullscreenChanged(pageId, playerId, true, activity.requestedOrientation)
    }
}
