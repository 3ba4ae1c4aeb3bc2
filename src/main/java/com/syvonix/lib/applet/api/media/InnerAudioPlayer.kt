/*
 * Wraps one Android MediaPlayer per audio context id. It prepares sources asynchronously and
 * reports each playback state change to the applet service as an onInnerAudio event carrying that
 * id. Construction runs initPlayer, which registers the listeners before the first prepareAsync;
 * onPrepared then seeks to startTime and starts playback when autoPlay is set. The stopped and
 * released flags turn pause and seek into no-ops after stop or destroy, and play into a no-op
 * after destroy. While playing, a main-thread runnable that reposts itself emits onTimeUpdate
 * every 200 ms until stopProgressUpdates removes it.
 */
package com.syvonix.lib.applet.api.media

import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.os.Build
import android.webkit.URLUtil
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.utils.MainHandlerHolder
import org.json.JSONObject

class InnerAudioPlayer(
        private val activity: FinAppHomeActivity,
        private val id: String,
        private var src: String,
        private var startTime: Int,
        private var autoPlay: Boolean,
        private var loop: Boolean,
        private var volume: Float,
        private var playbackRate: Float
) {
    /**
     * Created eagerly and configured once in initPlayer. After destroy it is released, and the
     * released flag keeps play, pause and seek away from it.
     */
    private val mediaPlayer: MediaPlayer = MediaPlayer()

    private val appConfig: AppConfig by lazy { FinAppDataSource.appConfig }

    /**
     * Set by stop and cleared by startPlayback. While it is true, pause and seek return early, and
     * play with the same src re-prepares the player, because a stopped MediaPlayer must be
     * prepared again before it can start.
     */
    private var stopped = false

    /**
     * Set only by destroy; once true, play, pause and seek return without touching the released
     * player.
     */
    private var released = false

    /**
     * Created on the first schedule and then reused, so removeCallbacks in stopProgressUpdates
     * removes the same instance that was posted.
     */
    private var progressRunnable: Runnable? = null

    init {
        initPlayer()
    }

    private fun notifyStop() {
        publishEvent("onStop", null)
    }

    /**
     * Called from onPrepared and from play when the same source is prepared but idle; it clears
     * stopped and restarts the 200 ms tick.
     */
    private fun startPlayback() {
        mediaPlayer.start()
        stopped = false
        notifyPlay()
        resetProgressUpdates()
    }

    /**
     * Removing before posting keeps a single pending tick; two chains would otherwise each emit
     * onTimeUpdate once per interval.
     */
    private fun resetProgressUpdates() {
        stopProgressUpdates()
        scheduleProgressUpdates()
    }

    private fun stopProgressUpdates() {
        progressRunnable?.let {
            MainHandlerHolder.getMainHandler().removeCallbacks(it)
        }
    }

    private fun scheduleProgressUpdates() {
        if (progressRunnable == null) {
            progressRunnable = object : Runnable {
                override fun run() {
                    // The tick keeps reposting while paused or buffering, but it publishes only
                    // while the player reports isPlaying.
                    if (mediaPlayer.isPlaying) {
                        notifyTimeUpdate()
                    }
                    MainHandlerHolder.getMainHandler().postDelayed(this, 200)
                }
            }
        }
        MainHandlerHolder.getMainHandler().postDelayed(progressRunnable!!, 200)
    }

    private fun notifyCanplay() {
        publishEvent("onCanplay", null)
    }

    private fun notifyEnded() {
        publishEvent("onEnded", null)
    }

    private fun notifyPause() {
        publishEvent("onPause", null)
    }

    fun getId(): String {
        return id
    }

    /**
     * Only a real playing-to-paused transition publishes onPause and halts the tick; calls while
     * stopped, released or already paused do nothing.
     */
    fun pause() {
        if (stopped || released) {
            return
        }
        if (!mediaPlayer.isPlaying) {
            return
        }
        mediaPlayer.pause()
        notifyPause()
        stopProgressUpdates()
    }

    fun stop() {
        mediaPlayer.stop()
        stopped = true
        notifyStop()
    }

    private fun notifyTimeUpdate() {
        publishEvent("onTimeUpdate", null)
    }

    private fun notifySeeking() {
        publishEvent("onSeeking", null)
    }

    private fun notifyWaiting() {
        publishEvent("onWaiting", null)
    }

    private fun notifyPlay() {
        publishEvent("onPlay", null)
    }


    /**
     * Publishes onSeeking before seekTo; the matching onSeeked comes from the
     * OnSeekCompleteListener set in initPlayer.
     */
    private fun seekInternal(position: Int) {
        if (stopped || released) {
            return
        }
        notifySeeking()
        mediaPlayer.seekTo(position)
    }

    private fun notifySeeked() {
        publishEvent("onSeeked", null)
    }

    /**
     * Stores the new options, then picks a path. With the same src, a stopped player is
     * re-prepared, an idle one starts at once, and a playing one only gets the new options. A
     * different src resets and prepares the new source. The prepared paths continue in onPrepared.
     * Loop, volume and speed are applied afterwards on every path, and any exception is printed
     * rather than thrown.
     */
    fun play(src: String, startTime: Int, autoPlay: Boolean, loop: Boolean, volume: Float, playbackRate: Float) {
        try {
            if (released) {
                FinAppTrace.d("InnerAudioContext", "play " + released)
                return
            }
            this.startTime = startTime
            this.autoPlay = true
            this.loop = loop
            this.volume = volume
            this.playbackRate = playbackRate
            if (this.src == src) {
                if (stopped) {
                    mediaPlayer.reset()
                    mediaPlayer.setDataSource(sourcePath)
                    mediaPlayer.prepareAsync()
                } else {
                    if (!mediaPlayer.isPlaying) {
                        startPlayback()
                    }
                }
            } else {
                this.src = src
                mediaPlayer.reset()
                mediaPlayer.setDataSource(sourcePath)
                mediaPlayer.prepareAsync()
            }
            mediaPlayer.isLooping = loop
            mediaPlayer.setVolume(volume, volume)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mediaPlayer.playbackParams = PlaybackParams().setSpeed(playbackRate)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Ignored after stop or destroy, because seekInternal checks both flags.
     */
    fun seek(position: Int) {
        // position的单位是秒，转成毫秒
        seekInternal(1000 * position)
    }

    /**
     * Stops, releases and cancels the tick, then sets released so every later play, pause or seek
     * returns early.
     */
    fun destroy() {
        mediaPlayer.stop()
        mediaPlayer.release()
        stopProgressUpdates()
        released = true
    }

    /**
     * Wraps every event in one envelope that is sent to the service as onInnerAudio. The data is
     * serialized to a string, so for id a1 with null params the body is
     * {"method":"onPause","data":"{}","innerAudioContextId":"a1"}.
     */
    private fun publishEvent(method: String, params: JSONObject?) {
        val data = params ?: JSONObject()
        val eventBody = JSONObject()
                .put("method", method)
                .put("data", data.toString())
                .put("innerAudioContextId", id)
        FinAppTrace.d("InnerAudioContext", "onInnerAudio $eventBody")
        activity.notifyServiceSubscribeHandler("onInnerAudio", eventBody.toString(), 0)
    }

    private val sourcePath: String
        get() {
            return if (src.isEmpty()) {
                ""
            } else if (URLUtil.isNetworkUrl(src)) {
                src
            } else if (src.startsWith("finfile://usr/")) {
                appConfig.getUserDataFileAbsolutePath(activity, src)
            } else if (src.startsWith("finfile://")) {
                appConfig.getFinFileAbsolutePath(activity, src)
            } else {
                appConfig.getMiniAppSourcePath(activity) + src.removePrefix("/")
            }
        }

    private fun notifyError(errCode: Int, errMsg: String) {
        val data = JSONObject().put("errCode", errCode).put("errMsg", errMsg)
        publishEvent("onError", data)
    }

    private fun initPlayer() {
        try {
            // Lollipop and later get AudioAttributes with the legacy music stream; older versions
            // use the stream-type call, so both route playback as music.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val attr = AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_MUSIC).build()
                mediaPlayer.setAudioAttributes(attr)
            } else {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC)
            }
            mediaPlayer.isLooping = loop
            mediaPlayer.setVolume(volume, volume)
            // Listeners are registered before setDataSource and prepareAsync, so no callback from
            // the first preparation is missed.
            mediaPlayer.setOnInfoListener(object : MediaPlayer.OnInfoListener {
                override fun onInfo(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
                    FinAppTrace.d("InnerAudioContext", "onInfo $mp, $what, $extra")
                    // Only the start of buffering is reported, as onWaiting; every other info code
                    // is logged and ignored.
                    when (what) {
                        MediaPlayer.MEDIA_INFO_UNKNOWN -> {

                        }
                        MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START -> {

                        }
                        MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING -> {

                        }
                        MediaPlayer.MEDIA_INFO_BUFFERING_START -> {
                            notifyWaiting()
                        }
                    }
                    return true
                }
            })
            mediaPlayer.setOnErrorListener(object : MediaPlayer.OnErrorListener {
                override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
                    FinAppTrace.e("InnerAudioContext", "onError $mp, $what, $extra")
                    // The extra code is checked first and the what code only as a fallback; for
                    // example, what MEDIA_ERROR_UNKNOWN with extra MEDIA_ERROR_IO publishes
                    // errCode 10003.
                    when (extra) {
                        MediaPlayer.MEDIA_ERROR_UNSUPPORTED -> {
                            notifyError(10004, "MEDIA_ERROR_UNSUPPORTED")
                        }
                        MediaPlayer.MEDIA_ERROR_MALFORMED -> {
                            notifyError(10004, "MEDIA_ERROR_MALFORMED")
                        }
                        MediaPlayer.MEDIA_ERROR_IO -> {
                            notifyError(10003, "MEDIA_ERROR_IO")
                        }
                        MediaPlayer.MEDIA_ERROR_TIMED_OUT -> {
                            notifyError(10001, "MEDIA_ERROR_TIMED_OUT")
                        }
                        else -> {
                            when (what) {
                                MediaPlayer.MEDIA_ERROR_UNKNOWN -> {
                                    notifyError(-1, "MEDIA_ERROR_UNKNOWN")
                                }
                                MediaPlayer.MEDIA_ERROR_SERVER_DIED -> {
                                    notifyError(10001, "MEDIA_ERROR_SERVER_DIED")
                                }
                                else -> {
                                    notifyError(-1, "ERROR_UNKNOWN")
                                }
                            }
                        }
                    }
                    stopProgressUpdates()
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    return true
                }
            })
            mediaPlayer.setOnCompletionListener(object : MediaPlayer.OnCompletionListener {
                override fun onCompletion(mp: MediaPlayer?) {
                    FinAppTrace.d("InnerAudioContext", "onCompletion $mp")
                    // Stops the tick but leaves stopped false, so a later play with the same src
                    // restarts through startPlayback.
                    notifyEnded()
                    stopProgressUpdates()
                }

            })
            mediaPlayer.setOnSeekCompleteListener(object : MediaPlayer.OnSeekCompleteListener {
                override fun onSeekComplete(mp: MediaPlayer?) {
                    FinAppTrace.d("InnerAudioContext", "onSeekComplete $mp")
                    notifySeeked()
                }
            })
            mediaPlayer.setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
                // Also runs after each re-prepare started by play, and publishes onCanplay before
                // applying the start offset and autoplay.
                override fun onPrepared(mp: MediaPlayer) {
                    notifyCanplay()
                    // seek() converts seconds to milliseconds itself
                    seek(startTime)
                    if (autoPlay) {
                        startPlayback()
                    }
                }
            })
            val dataSource = sourcePath
            // With a blank source the player stays idle until play supplies one.
            if (dataSource.isNotEmpty()) {
                mediaPlayer.setDataSource(dataSource)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mediaPlayer.playbackParams = PlaybackParams().setSpeed(playbackRate)
                }
                mediaPlayer.prepareAsync()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
