/*
 * A video player view built on FrameLayout that inflates its own layout and keeps the thumbnail,
 * loading spinner, center play button, play/pause icon, seek bar and controller overlay in step
 * with a VideoView. setVideoSource stores the source and autoplay flag, then calls loadThumbnail
 * and loadVideo. Here loadThumbnail only shows the thumbnail view, and loadVideo, getVideoFile and
 * downloadVideo have empty bodies, so fetching a file and assigning videoFile happen in overriding
 * code. startOnVideoFileExist then validates videoFile and passes its path to start. Two runnables
 * posted on this view's own message queue refresh the seek bar and auto-hide the controller.
 * release cancels both and runs on detach.
 */
package com.syvonix.lib.applet.modules.media

import android.content.Context
import android.media.MediaPlayer
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.Toast
import android.widget.VideoView

import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.uniplugins_mopsdk.R

import java.io.File

open class AbsVideoPlayer<T> : FrameLayout {

    companion object {
        private const val LOG_TAG = "AbsVideoPlayer"

        /**
         * Milliseconds the controller stays visible after showControllerForDuration before the
         * posted hide runs.
         */
        private const val SHOW_CONTROLLER_DURATION = 4000
    }

    lateinit var videoView: VideoView
    lateinit var ivCenterPlay: ImageView
    lateinit var ivThumbnail: ImageView
    lateinit var ivClose: ImageView
    lateinit var ivBottomPlayPause: ImageView
    lateinit var progressBar: ProgressBar
    lateinit var videoSeekBar: VideoSeekBar
    lateinit var controllerLayout: FrameLayout

    /**
     * Captured in onStartTrackingTouch so onStopTrackingTouch resumes playback only if the video
     * was running when the drag began.
     */
    private var isPlayingBeforeTracking = false

    /**
     * Created lazily and then reused, so removeCallbacks can find the same instance that
     * postDelayed queued.
     */
    private var updatingProgressRunnable: Runnable? = null
    private var hidingControllerRunnable: Runnable? = null

    /**
     * Only read here, by checkVideo and startOnVideoFileExist; nothing in this class assigns it.
     */
    var videoFile: File? = null
    var thumbnailFile: File? = null

    var source: VideoSource<T>? = null

    /**
     * Set by setVideoSource and read by start to choose between playing and showing the center
     * play button.
     */
    private var autoPlay = false

    constructor(context: Context) : super(context) {
        initView()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initView()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initView()
    }

    /**
     * Hides only the overlay views and leaves playback state untouched.
     */
    fun onBackPressed() {
        ivCenterPlay.visibility = View.GONE
        controllerLayout.visibility = View.GONE
    }

    open fun onClose() {
    }

    /**
     * Cancels both posted runnables so the 20 ms refresh loop does not keep rescheduling itself
     * after the view leaves the window.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        FinAppTrace.d(LOG_TAG, "onDetachedFromWindow")
        release()
    }

    /**
     * Right after setVideoPath the player is usually not prepared, so the duration and position
     * read here may not be final; onPrepared sets max and progress again.
     */
    fun start(path: String) {
        videoView.setVideoPath(path)
        videoSeekBar.setMax(videoView.duration)
        videoSeekBar.setProgress(videoView.currentPosition)
        hideController()
        if (autoPlay) {
            postDelayed(object : Runnable {
                override fun run() {
                    play()
                }
            }, 100L)
        } else {
            ivCenterPlay.visibility = View.VISIBLE
        }
    }

    fun showLoading() {
        progressBar.visibility = View.VISIBLE
        ivCenterPlay.visibility = View.GONE
    }

    fun hideLoading() {
        progressBar.visibility = View.GONE
    }

    /**
     * Every constructor calls this, so all lateinit views are bound before any other method can
     * touch them.
     */
    fun initView() {
        LayoutInflater.from(context).inflate(R.layout.fin_applet_video_player, this)
        videoView = findViewById(R.id.videoView)
        videoView.setBackgroundColor(ContextCompat.getColor(context, android.R.color.black))
        videoView.visibility = View.GONE
        ivCenterPlay = findViewById(R.id.ivCenterPlay)
        ivThumbnail = findViewById(R.id.ivThumbnail)
        ivThumbnail.visibility = View.GONE
        ivClose = findViewById(R.id.ivClose)
        ivBottomPlayPause = findViewById(R.id.ivBottomPlayPause)
        progressBar = findViewById(R.id.progressBar)
        videoSeekBar = findViewById(R.id.videoSeekBar)
        controllerLayout = findViewById(R.id.rlController)
        controllerLayout.visibility = View.GONE
        // On completion the controller stays up with no hide timer, because stopHidingController
        // runs before showController rather than showControllerForDuration.
        videoView.setOnCompletionListener(object : MediaPlayer.OnCompletionListener {
            override fun onCompletion(mp: MediaPlayer?) {
                loadThumbnail()
                ivBottomPlayPause.setImageResource(R.drawable.fin_applet_video_player_ic_play)
                ivCenterPlay.visibility = View.VISIBLE
                stopHidingController()
                stopUpdatingProgress()
                videoSeekBar.setProgress(videoView.duration)
                showController()
            }
        })
        // Returning false reports every info event as unhandled.
        videoView.setOnInfoListener { _, _, _ -> false }
        // Returning false marks the error unhandled. Under MediaPlayer's contract the completion
        // listener then also runs, which restores the play icon and controller.
        videoView.setOnErrorListener(object : MediaPlayer.OnErrorListener {
            override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
                FinAppTrace.d(LOG_TAG, "onError $mp, $what, $extra")
                loadThumbnail()
                stopHidingController()
                stopUpdatingProgress()
                videoSeekBar.setProgress(videoView.duration)
                return false
            }
        })
        // The black background set in initView is cleared here so it no longer covers the video
        // frames once playback can begin.
        videoView.setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
            override fun onPrepared(mp: MediaPlayer?) {
                hideLoading()
                videoView.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent))
                videoSeekBar.setProgress(videoView.currentPosition)
                videoSeekBar.setMax(videoView.duration)
                startUpdatingProgress()
            }
        })

        // Ignored while already playing; otherwise play runs after a 100 ms delay.
        ivCenterPlay.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                if (!videoView.isPlaying) {
                    postDelayed(object : Runnable {
                        override fun run() {
                            play()
                        }
                    }, 100)
                }
            }
        })

        ivBottomPlayPause.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                if (videoView.isPlaying) {
                    pause()
                } else {
                    play()
                }
            }
        })

        // Only user drags seek. The timer's setProgress calls arrive with fromUser false and so
        // never trigger seekTo.
        videoSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    videoView.seekTo(progress)
                }
            }

            // Cancels the auto-hide so the controller cannot vanish mid-drag, and pauses after
            // recording whether playback was active.
            override fun onStartTrackingTouch(seekBar: SeekBar) {
                stopHidingController()
                isPlayingBeforeTracking = videoView.isPlaying
                videoView.pause()
            }

            // Seeks again to the final thumb position, resumes only if playing before the drag,
            // then restarts the 4 second hide timer.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                videoView.seekTo(seekBar.progress)
                if (isPlayingBeforeTracking) {
                    videoView.start()
                }
                showControllerForDuration()
            }
        })

        ivClose.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                onClose()
            }
        })

        // A tap on the VideoView's container toggles the controller; showing it this way also arms
        // the auto-hide.
        videoView.parent.let {
            (it as View).setOnClickListener(object : OnClickListener {
                override fun onClick(v: View?) {
                    if (controllerLayout.visibility == View.VISIBLE) {
                        hideController()
                    } else {
                        showControllerForDuration()
                    }
                }
            })
        }
    }

    open fun setVideoSource(videoSource: VideoSource<T>, autoPlay: Boolean = true, showThumbnail: Boolean = true, prepareVideo: Boolean = true) {
        this.source = videoSource
        this.autoPlay = autoPlay

        if (showThumbnail) {
            loadThumbnail()
        }

        if (prepareVideo) {
            loadVideo()
        }
    }

    open fun loadThumbnail() {
        ivThumbnail.visibility = View.VISIBLE
    }

    open fun getVideoFile(callback: DownloadCallback) {

    }

    open fun loadVideo() {

    }

    /**
     * start runs only when checkVideo accepts videoFile; otherwise a failure toast is shown and
     * nothing plays.
     */
    fun startOnVideoFileExist() {
        checkVideo {
            start(videoFile?.absolutePath ?: "")
        }
    }

    open fun downloadVideo(callback: DownloadCallback) {

    }

    /**
     * Hides the center button and thumbnail, arms the hide and progress timers, then starts
     * playback and reveals the VideoView.
     */
    fun play() {
        ivCenterPlay.visibility = View.GONE
        ivThumbnail.visibility = View.GONE
        ivBottomPlayPause.setImageResource(R.drawable.fin_applet_video_player_ic_pause)
        showControllerForDuration()
        startUpdatingProgress()
        videoView.start()
        videoView.visibility = View.VISIBLE
    }

    /**
     * The center button stays hidden while the spinner is visible. The progress loop is not
     * cancelled here and keeps running while paused.
     */
    fun pause() {
        videoView.pause()
        ivCenterPlay.visibility = if (progressBar.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        ivBottomPlayPause.setImageResource(R.drawable.fin_applet_video_player_ic_play)
    }

    /**
     * Hides the VideoView and shows the thumbnail again, using the same spinner check as pause for
     * the center button.
     */
    fun stop() {
        videoView.stopPlayback()
        videoView.visibility = View.GONE
        loadThumbnail()
        ivCenterPlay.visibility = if (progressBar.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        ivBottomPlayPause.setImageResource(R.drawable.fin_applet_video_player_ic_play)
    }

    /**
     * Open for extra cleanup; an override that skips super leaves both runnables posted.
     */
    open fun release() {
        stopHidingController()
        stopUpdatingProgress()
    }

    /**
     * Both failures show the same toast. For example, a file that exists but has 0 bytes passes
     * the first test and fails the second.
     */
    private fun checkVideo(isValid: () -> Unit) {
        if (videoFile == null || !videoFile!!.exists()) {
            Toast.makeText(context, R.string.fin_applet_get_video_failed, Toast.LENGTH_SHORT).show()
        } else if (videoFile == null || videoFile!!.length() <= 0) {
            Toast.makeText(context, R.string.fin_applet_get_video_failed, Toast.LENGTH_SHORT).show()
        } else {
            isValid()
        }
    }

    private fun hideController() {
        controllerLayout.visibility = View.GONE
    }

    private fun showController() {
        controllerLayout.visibility = View.VISIBLE
    }

    /**
     * Removing the pending hide before reposting makes repeated taps extend the timer: taps at 0
     * and 3000 ms hide the controller at 7000 ms, not 4000 ms.
     */
    private fun showControllerForDuration() {
        stopHidingController()
        controllerLayout.visibility = View.VISIBLE
        if (hidingControllerRunnable == null) {
            hidingControllerRunnable = object : Runnable {
                override fun run() {
                    hideController()
                }
            }
        }
        postDelayed(hidingControllerRunnable!!, SHOW_CONTROLLER_DURATION.toLong())
    }

    // Refreshes the seek bar every 20 ms until stopped.
    private fun startUpdatingProgress() {
        // Removing first keeps at most one refresh chain queued, so calling this twice does not
        // double the refresh rate.
        stopUpdatingProgress()
        if (updatingProgressRunnable == null) {
            updatingProgressRunnable = object : Runnable {
                override fun run() {
                    videoSeekBar.setProgress(videoView.currentPosition)
                    // Reposting from inside run keeps the loop going until stopUpdatingProgress
                    // removes it.
                    postDelayed(updatingProgressRunnable!!, 20)
                }
            }
        }
        postDelayed(updatingProgressRunnable!!, 20)
    }

    /**
     * Does nothing until showControllerForDuration has created the runnable.
     */
    private fun stopHidingController() {
        if (hidingControllerRunnable != null) {
            removeCallbacks(hidingControllerRunnable!!)
        }
    }

    private fun stopUpdatingProgress() {
        if (updatingProgressRunnable != null) {
            removeCallbacks(updatingProgressRunnable!!)
        }
    }

    /**
     * Result hook passed to getVideoFile and downloadVideo, with onSuccess carrying the obtained
     * file and onFailure carrying nothing.
     */
    interface DownloadCallback {
        fun onSuccess(file: File)

        fun onFailure()
    }
}
