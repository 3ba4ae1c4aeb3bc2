/*
 * Client side of the player service: binds lazily, queues requests until connected, sends
 * heartbeats and caches PlayerControl objects per pageId and playerId. On a cache miss,
 * getOrCreatePlayer goes through requestPlayer to whenConnected. That call runs at once when
 * connected, and otherwise queues a task and binds on the first queued one. onServiceConnected
 * stores the proxy, links the death recipient, starts the heartbeat and replays the queue. Process
 * death stops the heartbeat and clears the cache and proxy, so the next request binds again.
 */
package com.syvonix.lib.applet.media.video.server

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.RemoteException
import com.syvonix.lib.applet.media.video.IPlayer
import com.syvonix.lib.applet.media.video.IPlayerService
import com.syvonix.lib.applet.media.video.player.PlayerControl
import com.syvonix.lib.applet.util.extension.runEach
import java.util.LinkedList

/**
 * 播放服务客户端：绑定 PlayerService，维持心跳并缓存 PlayerControl
 */
object PlayerServiceManager {
    private var playerService: IPlayerService? = null

    private val connection = object : ServiceConnection {
        // State is reset by the death recipient instead.
        override fun onServiceDisconnected(name: ComponentName?) {

        }

        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // Linking death here lets a crash of the service process clear the cache and proxy.
            val play = IPlayerService.Stub.asInterface(service).apply {
                asBinder().linkToDeath(deathRecipient, 0)
            }
            playerService = play
            startHeartBeat()
            // Queued tasks are replayed only after playerService is set, since each one
            // dereferences it with !!.
            pendingTasks.runEach {
                it.run()
            }
        }

    }

    fun isConnected() = playerService != null

    /**
     * 保活
     */
    private var heartbeatActive = false

    /**
     * Nulling playerService makes isConnected false, so the next request rebinds; cached controls
     * are dropped rather than reused.
     */
    private val deathRecipient = object : IBinder.DeathRecipient {
        override fun binderDied() {
            stopHeartBeat()
            players.clear()
            playerService = null
        }
    }


    private val pendingTasks = LinkedList<Runnable>()


    private fun whenConnected(context: Context, function: IPlayerService.() -> Unit) {
        if (isConnected()) {// 如果连接好了，就直接执行
            playerService!!.function()
        } else {
            if (!hasPendingTasks()) { // 判断之前有没有添加过task,没有则进行连接，则进行连接
                // bind service
                val intent = Intent(context, PlayerService::class.java)
                // startService alongside bindService keeps the service running after the
                // connection is unbound.
                context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
                context.startService(intent)
            }
            // 添加等待的任务
            val waitingScope = this
            // For example, three requests before connecting queue three tasks but issue one bind.
            pendingTasks.add(object : Runnable {
                override fun run() {
                    waitingScope.apply {
                        playerService!!.function()
                    }
                }
            })
        }
    }

    private fun hasPendingTasks() = pendingTasks.isNotEmpty()


    /**
     * The callback runs synchronously when already connected, otherwise later inside
     * onServiceConnected.
     */
    private fun requestPlayer(context: Context, pageId: Int, playerId: String, function: (IPlayer) -> Unit) {
        whenConnected(context) {
            function(obtainPlayer(pageId, playerId))
        }
    }

    private val heartBeatThread = HandlerThread("heart-beat")
    private val heartBeatHandler: Handler

    init {
        heartBeatThread.start()
        heartBeatHandler = Handler(heartBeatThread.looper)
    }

    /**
     * After a first delay of 15000 ms it beats every 3000 ms, so a live client sends about five
     * beats per 15000 ms aging pass on the service.
     */
    private val heartBeatRunnable = object : Runnable {
        override fun run() {
            // A run already dequeued after stopHeartBeat exits here without rescheduling.
            if (!heartbeatActive) {
                return
            }
            try {
                playerService?.heartBeat()
            } catch (e: RemoteException) {
                // The service process is gone; the death recipient clears the state.
            }
            heartBeatHandler.postDelayed(this, 3000)
        }

    }

    /**
     * Keys compare by both pageId and playerId.
     */
    private val players = HashMap<Key, PlayerControl>()

    /**
     * A cache hit calls onGet immediately; a miss calls it only once the service answers.
     */
    fun getOrCreatePlayer(context: Context, pageId: Int, playerId: String, onGet: (PlayerControl) -> Unit) {
        val key = Key(pageId, playerId)
        val player = players[key]
        if (player == null) {
            requestPlayer(context, pageId, playerId) {
                val playerControl = PlayerControl(context, it)
                players[key] = playerControl
                onGet(playerControl)
            }
        } else {
            onGet(player)
        }
    }

    fun getCachedPlayer(pageId: Int, playerId: String): PlayerControl? {
        return players[Key(pageId, playerId)]
    }

    fun releasePlayer(pageId: Int, playerId: String) {
        // Removed before release so getCachedPlayer stops returning it; an unknown key is a no-op.
        val existPlayer = players.remove(Key(pageId, playerId))
        existPlayer?.release()
    }

    private fun startHeartBeat() {
        // Prevents a second runnable from being posted if the service connects again while beats
        // are active.
        if (heartbeatActive) {
            return
        }
        heartBeatHandler.postDelayed(heartBeatRunnable, 15000)
        heartbeatActive = true
    }

    private fun stopHeartBeat() {
        if (!heartbeatActive) {
            return
        }

        heartBeatHandler.removeCallbacks(heartBeatRunnable)
        heartbeatActive = false
    }

    /**
     * The data class supplies equals and hashCode over both fields for map lookups.
     */
    private data class Key(val pageId: Int, val playerId: String)

}
