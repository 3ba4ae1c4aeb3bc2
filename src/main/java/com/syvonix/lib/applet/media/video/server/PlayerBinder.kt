/*
 * Keeps one NotificationController per calling client process and runs a periodic aging pass on
 * its own thread. obtainPlayer maps the caller's pid to its controller, creating one on first
 * contact, and leaves player creation to that controller. The first controller added to an empty
 * map starts the timer. heartBeat forwards to the caller's controller, and each timer pass asks
 * every controller to count a missed beat. removeManager stops the timer once the last controller
 * is gone.
 */
package com.syvonix.lib.applet.media.video.server

import android.os.Binder
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.util.Log
import com.syvonix.lib.applet.media.video.IPlayer
import com.syvonix.lib.applet.media.video.IPlayerService

/**
 * 播放管理者
 */
class PlayerBinder(private val service: PlayerService) :
    IPlayerService.Stub() {


    // calling pid -> NotificationController
    private val managers = HashMap<Int, NotificationController>()

    /**
     * Aging passes run on this thread's looper rather than on binder threads.
     */
    private val ageThread = HandlerThread("age")
    private val handler: Handler

    /**
     * The thread must be started before its looper is read for the handler.
     */
    init {
        linkToDeath(deathRecipient, 0)
        ageThread.start()
        handler = Handler(ageThread.looper)
    }

    /**
     * Synchronized so two concurrent first calls from one pid cannot both create and store a
     * controller.
     */
    @Synchronized
    private fun obtainManager(): NotificationController {
        Log.v(TAG, "obtainAppPlayerManager")
        val pid = Binder.getCallingPid()
        var manager = managers[pid]
        if (manager == null) {
            manager = NotificationController(this, pid)
            // Emptiness is checked before insertion, so only the first controller after an empty
            // map posts the timer; a second pid joining adds no second runnable.
            val startAging = managers.isEmpty()
            managers[pid] = manager

            if (startAging) {
                startAging()
            }
        }
        return manager
    }

    private fun startAging() {
        handler.postDelayed(ageRunnable, DEFAULT_AGE_DELAY)
        Log.v(TAG, "startAgeChanging")
    }

    private fun stopAging() {
        handler.removeCallbacks(ageRunnable)
    }

    /**
     * Every 15000 ms each controller counts a missed beat, while a client's heartBeat takes one off its own; the
     * pass stops rescheduling once no managers remain.
     */
    private val ageRunnable = object : Runnable {
        override fun run() {
            if (managers.isEmpty()) {
                return
            }
            countMissedBeats()
            handler.postDelayed(this, DEFAULT_AGE_DELAY)
        }
    }

    /**
     * Looks up without creating, so a pid that never obtained a player, or was removed, has no
     * effect.
     */
    override fun heartBeat() {
        val pid = Binder.getCallingPid()
        val manager = managers[pid]
        manager?.onHeartBeat()
    }

    @Synchronized
    private fun countMissedBeats() {
        // Iterates a copy so countMissedBeat() may call removeManager without disturbing the loop.
        val map = HashMap(managers)
        for (entry in map) {
            entry.value.countMissedBeat()
        }
    }

    /**
     * The player comes from the caller's own controller, so players are grouped per client
     * process.
     */
    override fun obtainPlayer(pageId: Int, playerId: String): IPlayer {
        return obtainManager().obtainPlayer(pageId, playerId)
    }

    fun getService(): PlayerService {
        return this.service
    }

    /**
     * When the last pid leaves, the timer stops; a later obtainManager on the empty map restarts
     * it.
     */
    fun removeManager(pid: Int) {
        this.managers.remove(pid)
        if (managers.isEmpty()) {
            stopAging()
        }
    }

    companion object {
        /**
         * Milliseconds between aging passes.
         */
        private const val DEFAULT_AGE_DELAY: Long = 15000
        /**
         * Every read returns the same shared DeathLogger instance.
         */
        private val deathRecipient: IBinder.DeathRecipient
        get() {
            return DeathLogger
        }
        private const val TAG = "PlayerBinder"
        private object DeathLogger : IBinder.DeathRecipient {
            /**
             * Only logs; no controllers or timers are touched here.
             */
            override fun binderDied() {
                Log.v(TAG, "DeathRecipient pid=${Binder.getCallingPid()}")
            }
        }
    }

}
