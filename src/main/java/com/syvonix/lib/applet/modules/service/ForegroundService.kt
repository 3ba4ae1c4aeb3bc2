package com.syvonix.lib.applet.modules.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.support.v4.app.NotificationCompat
import com.syvonix.lib.applet.client.FinAppClient

/**
 * Keeps the host process in the foreground while applets run (FinAppConfig's
 * foregroundServiceConfig.runWithForegroundService): AppletIpcStub starts it when an applet is
 * created or resumed and stops it a few seconds after the last one went away. Its notification
 * shows the icon, title and content of that config, in the config's channel.
 */
class ForegroundService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Runs on every start command. After startForegroundService the service must enter the
        // foreground promptly, or the system stops the app.
        startForeground(NOTIFICATION_ID, buildNotification())
        // Not recreated by the system after it kills the process.
        return START_NOT_STICKY
    }

    private fun buildNotification(): Notification {
        // Without a client config in this process, the default channel, the app icon and no title
        // or text are used.
        val config = FinAppClient.finAppConfig?.foregroundServiceConfig
        val channelId = config?.notificationChannelId ?: DEFAULT_CHANNEL_ID
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating an existing channel again is allowed, so this runs on every start. The name
            // falls back to the channel id. Low importance means no sound.
            val channel = NotificationChannel(channelId, config?.notificationChannelName ?: channelId,
                    NotificationManager.IMPORTANCE_LOW)
            channel.description = config?.notificationChannelDesc
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
        }
        // A config without an icon falls back to the app's icon, since a notification needs one.
        val icon = config?.notificationIcon?.takeIf { it != 0 } ?: applicationInfo.icon
        return NotificationCompat.Builder(this, channelId)
                .setSmallIcon(icon)
                .setContentTitle(config?.notificationTitle)
                .setContentText(config?.notificationContent)
                .setOngoing(true)
                .build()
    }

    companion object {
        /**
         * The same id on every start replaces the one notification instead of adding another.
         */
        private const val NOTIFICATION_ID = 0x0F1A
        private const val DEFAULT_CHANNEL_ID = "fin_applet_foreground"

        fun start(context: Context) {
            val intent = Intent(context, ForegroundService::class.java)
            // From Android O, a service started this way must call startForeground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        fun stop(context: Context) {
            // Stopping the service also removes its foreground notification.
            context.stopService(Intent(context, ForegroundService::class.java))
        }
    }
}
