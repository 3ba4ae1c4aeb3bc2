/*
 * Runs the foreground media notification for one binder entry, keyed by notificationId, and caches
 * MediaPlayerProxy instances per page and player id. showNotification makes a player current,
 * builds the notification with title, cover and a play or pause button, starts foreground and
 * registers a receiver. The button's broadcasts pause or play the current player.
 * updateForegroundNotification rebuilds the notification for the current player, and
 * hideNotification tears everything down. The manager removes itself from the binder once its last
 * player is removed, or once missed beats minus heartbeats reach 15.
 */
package com.syvonix.lib.applet.media.video.server

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Log
import android.widget.RemoteViews
import com.syvonix.lib.applet.media.video.IPlayer
import com.syvonix.lib.applet.media.video.player.VideoPlayer
import com.syvonix.uniplugins_mopsdk.R
import java.util.LinkedList

@SuppressLint("NewApi")
class NotificationController(
    private val binder: PlayerBinder,
    private val notificationId: Int
) {

    companion object {
        private const val TAG = "AppPlayerManager"
        private const val ACTION_REMOTE_CONTROL = "com.syvonix.lib.applet.media.video.remote.ACTION_REMOTE_CONTROL"
        /**
         * The extra key reuses the action string; both remote-control intents store their numeric
         * code under it.
         */
        private const val KEY_CODE = ACTION_REMOTE_CONTROL
    }

    /**
     * The service is the Context for receiver registration, PendingIntents, notification building
     * and foreground start or stop.
     */
    private val service = binder.getService()
    /**
     * On API 26 and later, showNotification creates a channel with this id and name before
     * building.
     */
    private val channelId = "Media"
    private val channelName = "Media"

    /**
     * Non-null only between showNotification and hideNotification. updateForegroundNotification
     * returns early while it is null.
     */
    private var notificationBuilder: Notification.Builder? = null
    /**
     * The player that owns the notification. Button broadcasts and notification refreshes apply
     * only to it, and it is cleared by hideNotification.
     */
    private var currentPlayer: MediaPlayerProxy? = null
    /**
     * Net missed count: countMissedBeat adds one and onHeartBeat subtracts one. For example, 3
     * heartbeats then 17 missed passes reach 14 and do not trigger cleanup; one more pass reaches
     * 15 and does.
     */
    @Volatile
    private var missedBeats = 0
    /**
     * Players that are cached per (pageId, playerId) pair by obtainPlayer.
     */
    private val players = LinkedList<IPlayer>()

    /**
     * The registered flag makes register and unregister no-ops when repeated. Repeated
     * showNotification calls therefore register once, and unregisterReceiver is never called on a
     * receiver that is not registered, which would throw.
     */
    private inner class RemoteControlReceiver : BroadcastReceiver() {

        private var registered = false

        fun register() {
            if (registered) return
            // From API 33 the export flag is passed. RECEIVER_NOT_EXPORTED keeps delivery to this
            // app's own broadcasts, which is where the notification PendingIntents come from.
            if (Build.VERSION.SDK_INT >= 33) {
                service.registerReceiver(this, IntentFilter(ACTION_REMOTE_CONTROL), Context.RECEIVER_NOT_EXPORTED)
            } else {
                service.registerReceiver(this, IntentFilter(ACTION_REMOTE_CONTROL))
            }
            registered = true
        }

        fun unregister() {
            if (!registered) return
            service.unregisterReceiver(this)
            registered = false
        }

        override fun onReceive(context: Context?, intent: Intent?) {
            // Broadcasts arriving when no player is current, such as after hideNotification, are
            // ignored.
            val player = currentPlayer ?: return
            context ?: return
            if (intent == null || ACTION_REMOTE_CONTROL != intent.action) return

            // A missing code reads as 0, which matches neither branch below, so nothing happens.
            Log.v(TAG, "onReceive CODE=${intent.getIntExtra(KEY_CODE, 0)}")

            // 1: pause, 2: play
            when (intent.getIntExtra(KEY_CODE, 0)) {
                1 -> player.pause()
                2 -> {
                    // Play resumes only a stopped player. In every other state, for example paused
                    // or completed, it calls seekToStart instead.
                    if (player.state == VideoPlayer.STATE_STOPPED) {
                        player.resumePlayback()
                    } else {
                        player.seekToStart()
                    }
                }
            }
        }
    }

    private val remoteControlReceiver = RemoteControlReceiver()

    /**
     * One RemoteViews instance is reused and mutated by every show and update. Changes appear only
     * after the notification is rebuilt and posted again.
     */
    private val notificationViews =
        RemoteViews(service.packageName, R.layout.fin_applet_video_notification)
    private val pauseIntent = Intent(ACTION_REMOTE_CONTROL).putExtra(KEY_CODE, 1)
    private val playIntent = Intent(ACTION_REMOTE_CONTROL).putExtra(KEY_CODE, 2)
    /**
     * The two intents differ only in their extras, which Intent matching ignores, so the distinct
     * request codes 100 and 101 keep the PendingIntents apart. FLAG_UPDATE_CURRENT writes the
     * current extras into them.
     */
    private val pausePendingIntent =
        PendingIntent.getBroadcast(service, 100, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    private val playPendingIntent =
        PendingIntent.getBroadcast(service, 101, playIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    private val pauseAction =
        Notification.Action(R.drawable.fin_ic_pause, "Pause", pausePendingIntent)
    private val playAction =
        Notification.Action(R.drawable.fin_ic_play, "Play", playPendingIntent)

    fun getContext(): Context {
        return service
    }

    /**
     * Changes only the button image and click target in notificationViews. States outside both
     * lists, such as preparing, leave the last button in place.
     */
    private fun updateActionButton(player: MediaPlayerProxy) {
        when (player.state) {
            // not playing: show the play button
            VideoPlayer.STATE_PREPARED, VideoPlayer.STATE_PAUSED, VideoPlayer.STATE_STOPPED, VideoPlayer.STATE_COMPLETED -> {
                notificationViews.setImageViewResource(R.id.fin_applet_video_action_btn, R.drawable.fin_ic_play)
                notificationViews.setOnClickPendingIntent(R.id.fin_applet_video_action_btn, playPendingIntent)
            }
            // playing: show the pause button
            VideoPlayer.STATE_STARTED -> {
                notificationViews.setImageViewResource(R.id.fin_applet_video_action_btn, R.drawable.fin_ic_pause)
                notificationViews.setOnClickPendingIntent(R.id.fin_applet_video_action_btn, pausePendingIntent)
            }
            else -> {
                // do nothing
            }
        }
    }

    /**
     * Does a linear search of the cache. For example, two calls with page 3 and player "a" return
     * the same proxy, while page 4 with "a" creates and caches a new one.
     */
    fun obtainPlayer(id: Int, playerId: String): IPlayer {
        return players.firstOrNull {
            it.pageId == id && it.playerId == playerId
        } ?: MediaPlayerProxy(id, playerId, this).apply {
            players.add(this)
        }
    }

    /**
     * Runs only for the current player and only while a builder exists. Calling startForeground
     * again with the same id replaces the notification already shown.
     */
    fun updateForegroundNotification(mediaPlayer: MediaPlayerProxy) {
        if (mediaPlayer != currentPlayer) return
        val builder = notificationBuilder ?: return

        updateActionButton(mediaPlayer)

        // DecoratedCustomViewStyle and setCustomContentView need API 24; older versions set the
        // RemoteViews directly as content.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setCustomContentView(notificationViews)
            builder.style = Notification.DecoratedCustomViewStyle()
        } else {
            builder.setContent(notificationViews)
        }
        val notification = builder.build()
        service.startForeground(notificationId, notification)
    }

    /**
     * Counts an age pass with no heartbeat. At 15 or more, every player is paused, the cache is emptied and this
     * manager is removed from the binder.
     */
    fun countMissedBeat() {
        missedBeats += 1
        if (missedBeats >= 15) {
            // Iterates a copy, so the loop is not disturbed if pause changes players.
            ArrayList(players).forEach {
                it.pause()
            }
            players.clear()
            binder.removeManager(notificationId)
        }
    }

    /**
     * Must run before updateForegroundNotification or hideNotification have any effect for this
     * player, because it sets currentPlayer and the builder.
     */
    fun showNotification(player: MediaPlayerProxy, title: String?, cover: Bitmap?) {
        currentPlayer = player
        val applicationInfo =
            service.packageManager.getApplicationInfo(service.packageName, 0)
        val icon = applicationInfo.icon
        val title0 = title ?: "No title"
        // Without a cover, the app's icon resource is decoded and used as the cover bitmap.
        val cover0 = cover ?: BitmapFactory.decodeResource(
            service.resources, icon
        )
        val builder =
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT)
                    .apply {
                        // Public lockscreen visibility lets the media controls show in full on the
                        // lock screen.
                        lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                    }.let {
                        (service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                            .createNotificationChannel(it)
                    }
                Notification.Builder(service, channelId)
            } else {
                Notification.Builder(service)
            })
                .setSmallIcon(icon)

        builder.run {
            notificationViews.setTextViewText(R.id.fin_applet_video_title, title0)
            notificationViews.setImageViewBitmap(R.id.fin_applet_video_cover, cover0)

            updateActionButton(player)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                setStyle(Notification.DecoratedCustomViewStyle())
                setCustomContentView(notificationViews)
            } else {
                setContent(notificationViews)
            }
        }

        // Kept so updateForegroundNotification can rebuild after state changes without recreating
        // the builder.
        notificationBuilder = builder

        val notification = builder.build()
        service.startForeground(notificationId, notification)

        // Registered after the notification is posted. A repeat call does not register it twice.
        remoteControlReceiver.register()
    }

    /**
     * A player that is not current cannot remove another player's notification.
     * stopForeground(true) also removes the notification itself.
     */
    fun hideNotification(player: MediaPlayerProxy) {
        if (player != currentPlayer) return

        service.stopForeground(true)
        remoteControlReceiver.unregister()
        notificationBuilder = null
        currentPlayer = null
    }

    /**
     * When the last cached player is removed, the manager unregisters itself from the binder under
     * its notificationId.
     */
    fun removePlayer(player: IPlayer) {
        players.remove(player)
        if (players.isEmpty()) {
            binder.removeManager(notificationId)
        }
    }

    fun onHeartBeat() {
        missedBeats -= 1
    }
}
