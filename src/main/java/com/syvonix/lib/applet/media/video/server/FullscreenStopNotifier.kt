/*
 * Tells one fullscreen callback that the player recorded in the given pending info left
 * fullscreen, passing its ids, false, and Configuration.ORIENTATION_UNDEFINED as the orientation.
 */
package com.syvonix.lib.applet.media.video.server

import android.content.res.Configuration
import com.syvonix.lib.applet.media.video.server.PlayerWindowManager.FullscreenCallback
import com.syvonix.lib.applet.media.video.server.PlayerWindowManager.PendingFullscreenInfo

internal class FullscreenStopNotifier(
    private val info: PendingFullscreenInfo
) : (FullscreenCallback) -> Unit {
    override fun invoke(it: FullscreenCallback) {
        it.onFullscreenChanged(info.pageId, info.playerId, false, Configuration.ORIENTATION_UNDEFINED)
    }
}
