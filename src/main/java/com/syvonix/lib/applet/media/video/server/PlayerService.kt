/*
 * A bound service that returns a PlayerBinder wrapping itself from onBind. START_STICKY asks the
 * system to recreate the service if it is killed while started.
 */
package com.syvonix.lib.applet.media.video.server

import android.app.Service
import android.content.Intent
import android.os.IBinder

class PlayerService : Service() {

    override fun onBind(intent: Intent): IBinder? = PlayerBinder(this)

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return START_STICKY
    }
}
