package com.syvonix.lib.applet.media.video.server

import android.graphics.Bitmap
import com.syvonix.lib.applet.media.video.IPlayer
import com.syvonix.lib.applet.media.video.OnPrepared
import com.syvonix.lib.applet.media.video.player.VideoPlayer

/**
 * A client's player inside the player service: it plays the media in the service's process, so
 * playback and its notification go on while the client is in the background. Every state change
 * refreshes the notification.
 */
class MediaPlayerProxy(
    private val id: Int,
    private val playerId: String,
    private val controller: NotificationController
) : IPlayer.Stub() {

    private val player = VideoPlayer(playerId)

    /**
     * -1 means no seek is pending.
     */
    private var pendingSeek = -1
    private var onPrepared: OnPrepared? = null

    init {
        // Every prepare started here plays as soon as it is ready, after any pending seek, and the
        // callback is answered once.
        player.addListener(VideoPlayer.OnStateChangedListener { _, state ->
            if (state == VideoPlayer.STATE_PREPARED) {
                // A position of 0 or less needs no seek.
                if (pendingSeek > 0) {
                    player.seekTo(pendingSeek)
                }
                // Clearing it keeps a later re-prepare, such as start after stop, from seeking
                // again.
                pendingSeek = -1
                player.start()
                onPrepared?.onPrepared()
                onPrepared = null
            }
            controller.updateForegroundNotification(this)
        })
    }

    /** The id of the client's page. */
    override fun getPageId(): Int = id

    /** The id of the player in its page. */
    override fun getPlayerId(): String = playerId

    /** The state code of the player. */
    override fun getState(): Int = player.state

    override fun getPosition(): Int = player.position

    override fun prepare(src: String, position: Int, callback: OnPrepared?) {
        pendingSeek = position
        onPrepared = callback
        player.setDataSource(src)
        player.prepareAsync()
    }

    override fun start() {
        player.start()
    }

    override fun pause() {
        player.pause()
    }

    override fun stop() {
        player.stop()
    }

    override fun setMuted(muted: Boolean) {
        player.isMuted = muted
    }

    override fun showNotification(title: String?, cover: Bitmap?) {
        controller.showNotification(this, title, cover)
    }

    override fun hideNotification() {
        controller.hideNotification(this)
    }

    /**
     * The notification goes first. Releasing moves the player to END, which still reaches the
     * state listener above.
     */
    override fun release() {
        controller.hideNotification(this)
        player.release()
        controller.removePlayer(this)
    }

    /**
     * From the stopped state: prepares the source again and plays it from the start.
     */
    fun resumePlayback() {
        // From STOPPED, start prepares again, and the listener above starts playback once
        // prepared.
        player.start()
    }

    /**
     * Plays on; a player that reached the end starts again from the beginning.
     */
    fun seekToStart() {
        if (player.state == VideoPlayer.STATE_COMPLETED) {
            player.seekTo(0)
        }
        player.start()
    }
}
