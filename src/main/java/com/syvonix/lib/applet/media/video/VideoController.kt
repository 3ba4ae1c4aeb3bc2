/*
 * Draws and drives the playback controls over one page video player. bindPlayer records the page
 * and player ids; from then on iPlayer looks the player up in PlayerServiceManager's cache by
 * those ids on each access, and the listeners registered on it update thumbnail, spinner, time
 * texts, seek bar and control bars as state and progress change. Two GestureEnabler instances are
 * built with the same gestureCallback, the portrait one added as a touch handler on the page's web
 * view and the fullscreen one handed to GestureView2, and updateGestureHandlers keeps one of them
 * active. Control bars fade in and out through AnimatorSets, and a delayed runnable hides them
 * again after four seconds. release undoes bindPlayer and runs on detach, while a lifecycle
 * observer pauses and resumes playback with the host activity.
 */
package com.syvonix.lib.applet.media.video

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.media.AudioManager
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.isGone
import androidx.core.view.isInvisible
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.lifecycle.LifecycleObserver
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.media.video.gesture.GestureListener
import com.syvonix.lib.applet.media.video.gesture.GestureView2
import com.syvonix.lib.applet.media.video.player.PlayerControl
import com.syvonix.lib.applet.media.video.player.VideoPlayer
import com.syvonix.lib.applet.media.video.server.PlayerServiceManager
import com.syvonix.lib.applet.media.video.server.PlayerWindowManager
import com.syvonix.lib.applet.model.PlayerOptions
import com.syvonix.lib.applet.model.autoPauseIfOpenNative
import com.syvonix.lib.applet.model.isPlayGestureEnable
import com.syvonix.lib.applet.util.extension.containsValue
import com.syvonix.lib.applet.util.extension.dpToPx
import com.syvonix.lib.applet.util.extension.hasPermission
import com.syvonix.lib.applet.util.extension.isEnabledFlag
import com.syvonix.lib.applet.util.extension.isFalse
import com.syvonix.lib.applet.util.extension.isTrue
import com.syvonix.lib.applet.util.extension.isViewVisible
import com.syvonix.lib.applet.util.extension.orZero
import com.syvonix.lib.applet.util.extension.postDelayWithRemember
import com.syvonix.uniplugins_mopsdk.R
import java.text.DecimalFormat
import kotlin.math.max
import kotlin.math.min

/**
 * The context must be a FinAppHomeActivity: the gesture callback casts it to Activity while fields
 * are built, and init casts it to FinAppHomeActivity to observe its lifecycle.
 */
class VideoController @JvmOverloads constructor(context: Context) : FrameLayout(context), PlayerControl.CoverSettable {

    companion object {
        private const val TAG = "VideoController"
        /**
         * Delay before the control bars, the lock button and views shown with hideAfterDelayed
         * fade out again.
         */
        private const val CONTROL_BARS_SHOWING_DURATION = 4000L
        /**
         * Pads to two digits for formatTime's mm:ss output.
         */
        private val timeFormat = DecimalFormat("00")
    }

    /**
     * Both enablers are built in bindPlayer and dropped in release; updateGestureHandlers turns
     * one on and the other off according to fullscreen.
     */
    private var controlBarsListener: ControlBarsToggleListener? = null
    private var gestureEnablerPortrait: GestureEnabler? = null
    private var gestureEnablerFullscreen: GestureEnabler? = null

    /**
     * Lookups run on first use and rely on the layout inflated in init.
     */
    private val seekingIndicatorView by lazy { findViewById<TextView>(R.id.video_controller_seeking_indicator) }
    private val indicatorView by lazy { findViewById<IndicatorView>(R.id.video_controller_indicator) }
    private val thumbView by lazy { findViewById<ImageView>(R.id.video_controller_thumb) }
    private val gestureView by lazy { findViewById<GestureView2>(R.id.video_controller_gesture_view) }
    private val backBtn by lazy { findViewById<View>(R.id.video_controller_back_btn) }
    private val titleView by lazy { findViewById<TextView>(R.id.video_controller_title) }
    private val playCenterView by lazy { findViewById<View>(R.id.video_controller_center_view) }
    private val playCenterBtn by lazy { findViewById<View>(R.id.video_controller_center_play_btn) }
    private val centerDurationTv by lazy { findViewById<TextView>(R.id.video_controller_center_duration) }
    private val playBottomBtn by lazy { findViewById<View>(R.id.video_controller_bottom_play_btn) }
    private val progressLayout by lazy { findViewById<LinearLayout>(R.id.video_controller_progress_layout) }
    private val positionTv by lazy { findViewById<TextView>(R.id.video_controller_position_tv) }
    private val durationTv by lazy { findViewById<TextView>(R.id.video_controller_duration_tv) }
    private val seekBar: SeekBar by lazy { findViewById<SeekBar>(R.id.video_controller_seekBar) }
    private val danmuBtn by lazy { findViewById<View>(R.id.video_controller_danmu_btn) }
    private val mutedBtn by lazy { findViewById<View>(R.id.video_controller_muted_btn) }
    private val fullscreenBtn by lazy { findViewById<View>(R.id.video_controller_fullscreen_btn) }
    private val backgroundPlayBtn by lazy { findViewById<View>(R.id.video_controller_background_playback) }
    private val tvCastBtn by lazy { findViewById<View>(R.id.video_controller_tv_cast) }
    private val lockBtn by lazy { findViewById<View>(R.id.video_controller_lock_btn) }
    private val captureBtn by lazy { findViewById<View>(R.id.video_controller_capture_btn) }
    private val captureResultView by lazy { findViewById<View>(R.id.video_controller_capture_result) }
    private val captureResultIv by lazy { findViewById<ImageView>(R.id.video_controller_capture_result_img) }
    private val bufferingView by lazy { findViewById<ProgressBar>(R.id.video_controller_buffering) }

    private val topBar by lazy { findViewById<View>(R.id.video_controller_top_bar) }
    private val bottomBar by lazy { findViewById<View>(R.id.video_controller_bottom_bar) }
    private val backgroundPlaybackMaskView by lazy { findViewById<View>(R.id.video_controller_background_playback_mask) }
    private val backgroundPlaybackExitBtn by lazy { findViewById<View>(R.id.video_controller_background_playback_exit) }

    /**
     * player is the bound PagePlayer; pageId and playerId key the iPlayer lookup and keep their
     * values when player is cleared on error, end or release, so iPlayer may still resolve then.
     */
    private var player: PagePlayer? = null
    private var pageId = -1
    private var playerId = ""

    @Suppress("PrivatePropertyName")
    private lateinit var playBottomBtnView: View

    /**
     * A single instance, so removeCallbacks can cancel a pending auto-hide before a new one is
     * posted.
     */
    private val delayedHideRunnable = Runnable {
        hideControlBarsNow()
    }

    /**
     * tracking is true while the user holds the thumb; progressListener skips progress updates
     * then, so playback does not pull the thumb away.
     */
    private val seekBarListener = object : SeekBar.OnSeekBarChangeListener {
        private var tracking = false

        fun isTracking() = tracking

        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            if (fromUser) {
                // Only user drags rewrite the indicator; progress set by playback callbacks leaves
                // it alone.
                seekingIndicatorView.text = formatTime(progress)
            }
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {
            tracking = true
            seekingIndicatorView.visibility = View.VISIBLE
        }

        override fun onStopTrackingTouch(seekBar: SeekBar?) {
            tracking = false
            seekingIndicatorView.visibility = View.GONE
            // The seek happens once, on release, to the bar's final value.
            iPlayer?.seekTo(seekBar?.progress.orZero())
        }
    }

    private val gestureCallback = object : GestureListener {

        // Built when the controller is constructed, so the Activity cast and the audio service
        // lookup happen then.
        private val window = (context as Activity).window

        private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        private val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // getStreamMinVolume exists from API 28; below that the floor is taken as 0.
        private val minVolume = if (Build.VERSION.SDK_INT >= 28) {
            audioManager.getStreamMinVolume(AudioManager.STREAM_MUSIC)
        } else {
            0
        }
        // The indicator shows 20 steps. Example: max volume 15 and min 0 give a volumeStep of
        // 0.75, so volume 9 shows as step 12; brightnessStep is 0.05, so brightness 0.6 also shows
        // as 12.
        private val indicatorMax = 20
        private val volumeStep = (maxVolume - minVolume) / indicatorMax.toFloat()
        private val brightnessStep = 1f / indicatorMax.toFloat()

        // Used only to label trace output with the currently enabled handler.
        private fun currentHandlerName(): String {
            return when {
                gestureEnablerFullscreen?.isEnabled() == true -> "GestureView"
                gestureEnablerPortrait?.isEnabled() == true -> "GestureHandler"
                else -> "Unknown"
            }
        }

        override fun onDoubleTap() {
            FinAppTrace.d(TAG, "onDoubleTap(${currentHandlerName()})")
            // Double tap toggles playback only when the play gesture option allows it.
            if (!options.isPlayGestureEnable()) {
                FinAppTrace.d(TAG, "onDoubleTap ret")
                return
            }
            iPlayer?.run {
                if (state == VideoPlayer.STATE_STARTED) {
                    pause()
                } else {
                    startPlayback(context)
                }
            }
        }

        override fun onBrightnessChanged(delta: Float) {
            val lp = window.attributes
            // The sum is clamped into 0..1 before it is written back to the window. Example: 0.5
            // plus 0.1 gives 0.6, shown as step 12.
            lp.screenBrightness = min(max(0f, lp.screenBrightness + delta), 1f)
            window.attributes = lp
            indicatorView.setProgress((lp.screenBrightness / brightnessStep).toInt())
        }

        override fun onVolumeStart() {
            FinAppTrace.d(TAG, "onVolumeStart(${currentHandlerName()})")
            indicatorView.show(R.drawable.fin_ic_volume_indicator, indicatorMax)
            // Starts the indicator at the current music stream volume, converted to steps.
            indicatorView.setProgress((audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / volumeStep).toInt())
        }

        override fun onSeekChanged(delta: Float) {
            // This acts only while the seeking indicator is visible, which onSeekStart sets up in
            // states 3, 4, 5 and 7.
            if (seekingIndicatorView.visibility != View.VISIBLE) return
            // The gesture delta is a fraction of the duration capped at 60 s, added to the current
            // position and clamped to 0..duration. Example: position 30000 ms, delta 0.1, duration
            // 200000 ms gives 30000 + 0.1 × 60000 = 36000. Indicator, time text, bar and player
            // all move at once.
            iPlayer?.let { player ->
                val progress = player.position + delta * (min(60000, player.duration))
                val seekTo = max(0, min(player.duration, progress.toInt()))
                seekingIndicatorView.text = formatTime(seekTo)
                positionTv.text = formatTime(seekTo)
                seekBar.progress = seekTo
                player.seekTo(seekTo)
            }
        }

        override fun onSingleTap() {
            FinAppTrace.d(TAG, "onSingleTap(${currentHandlerName()})")
            player?.trace("onSingleTap ")
            // While locked in fullscreen a tap only toggles the lock button, which fades out again
            // after the delay; otherwise it toggles the control bars.
            if (lockable && iPlayer?.isLocked == true) {
                if (lockBtn.isViewVisible()) {
                    fadeOutView(lockBtn)
                } else {
                    showView(lockBtn, true)
                }
            } else {
                FinAppTrace.d(TAG, "onSingleTap isControlBarsShowing=$isControlBarsHidden")
                if (isControlBarsHidden) {
                    showControlBars()
                } else {
                    hideControlBarsNow()
                }
            }
        }

        override fun onVolumeChanged(delta: Float) {
            val streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat()
            // The delta is a fraction of the whole volume range. Example: volume 9, delta 0.2 and
            // range 0..15 give 12; values past either end are clamped.
            val target = max(
                min((streamVolume + delta * (maxVolume - minVolume)).toInt(), maxVolume),
                minVolume
            )
            // Flags 0 change the volume without showing the system volume panel.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, target, 0)
            indicatorView.setProgress((target / volumeStep).toInt())
        }

        override fun onSeekEnd() {
            seekingIndicatorView.visibility = View.GONE
            // Playback resumes only if onSeekStart paused a playing video and the player is
            // seekable; the flag is cleared either way so a later seek does not resume by mistake.
            iPlayer?.let { player ->
                if (player.isSeekable && player.getFlag("key_will_start_after_seeking")) {
                    player.play()
                }
                player.setFlag("key_will_start_after_seeking", false)
            }
        }

        override fun onVolumeEnd() {
            FinAppTrace.d(TAG, "onVolumeEnd(${currentHandlerName()})")
            indicatorView.hide()
        }

        override fun onBrightnessEnd() {
            FinAppTrace.d(TAG, "onBrightnessEnd(${currentHandlerName()})")
            indicatorView.hide()
        }

        override fun onBrightnessStart() {
            FinAppTrace.d(TAG, "onBrightnessStart(${currentHandlerName()})")
            indicatorView.show(R.drawable.fin_ic_brightness, indicatorMax)
            indicatorView.setProgress((window.attributes.screenBrightness / brightnessStep).toInt())
        }

        override fun onSeekStart() {
            // Seeking is allowed only in these states; a playing video is paused for the scrub and
            // flagged to restart in onSeekEnd. Showing the indicator is what lets onSeekChanged
            // act.
            iPlayer?.let { player ->
                if (player.state.containsValue(VideoPlayer.STATE_PREPARED, VideoPlayer.STATE_STARTED, VideoPlayer.STATE_PAUSED, VideoPlayer.STATE_COMPLETED)) {
                    if (player.state == VideoPlayer.STATE_STARTED) {
                        player.pause()
                        player.setFlag("key_will_start_after_seeking", true)
                    }
                    seekingIndicatorView.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Runs for every state change of the bound player; the selected state of both play buttons
     * follows isPlaying before the per-state work.
     */
    private val playerStateListener = VideoPlayer.OnStateChangedListener { source, state ->
        FinAppTrace.d(TAG, "onStateChangedAtMainThread state=$state")
        playCenterBtn.isSelected = source.isPlaying
        playBottomBtn.isSelected = source.isPlaying
        when (state) {
            // After error or end the thumbnail returns and player is cleared, so showControlBars
            // returns early until the next bindPlayer.
            VideoPlayer.STATE_ERROR, VideoPlayer.STATE_END -> {
                thumbView.visibility = View.VISIBLE
                updateGestureHandlers()
                player = null
            }
            VideoPlayer.STATE_IDLE, VideoPlayer.STATE_INITIALIZED -> {
                updateControlVisibility()
            }
            // Both play buttons are disabled and the spinner shown until PREPARED.
            VideoPlayer.STATE_PREPARING -> {
                playCenterBtn.isEnabled = false
                updateControlVisibility()
                playBottomBtn.isEnabled = false
                bufferingView.visibility = View.VISIBLE
            }
            // Durations are known from here, so the center label, time texts and seek bar range
            // are filled in.
            VideoPlayer.STATE_PREPARED -> {
                playCenterBtn.isEnabled = true
                centerDurationTv.text = formatTime(source.duration)
                playBottomBtn.isEnabled = true
                bufferingView.visibility = View.GONE
                val duration = source.duration.orZero()
                positionTv.text = formatTime(source.position.orZero())
                durationTv.text = formatTime(duration)
                seekBar.max = duration
                updateControlVisibility()
            }
            // Playback hides the thumbnail and center duration, then shows bars that hide
            // themselves after the delay.
            VideoPlayer.STATE_STARTED -> {
                centerDurationTv.visibility = View.GONE
                thumbView.visibility = View.GONE
                updateControlVisibility()
                updateGestureHandlers()
                showControlBars()
            }
            // Paused and completed show bars without auto-hide, so they stay until tapped away.
            VideoPlayer.STATE_PAUSED -> {
                showControlBars(false)
            }
            // Stopping resets the shown position to 00:00 and the bar to 0.
            VideoPlayer.STATE_STOPPED -> {
                positionTv.text = formatTime(0)
                seekBar.progress = 0
                thumbView.visibility = View.VISIBLE
                updateGestureHandlers()
            }
            VideoPlayer.STATE_COMPLETED -> {
                thumbView.visibility = View.VISIBLE
                showControlBars(false)
            }
            else -> {

            }
        }
    }

    /**
     * PlayerWindowManager reports for any player, so only events whose page and player ids match
     * this controller's are applied; the callback is registered only while attached.
     */
    private val serverListener = object : PlayerWindowManager.FullscreenCallback {
        override fun onFullscreenChanged(pageId: Int, playerId: String, fullscreen: Boolean, orientation: Int) {
            iPlayer?.let { player ->
                if (player.pageId == pageId && player.playerId == playerId) {
                    updateGestureHandlers()
                    fullscreenBtn.isSelected = fullscreen
                }
            }
        }
    }

    /**
     * Looked up anew on each access, so every use sees the cache's current entry; null before
     * bindPlayer or when no entry matches.
     */
    private val iPlayer: PlayerControl?
        get() = PlayerServiceManager.getCachedPlayer(pageId, playerId)

    private val options: PlayerOptions?
        get() = iPlayer?.options

    /**
     * Lock and capture buttons apply only in fullscreen, with a resolved player and the option set
     * exactly true.
     */
    private val lockable: Boolean
        get() = isFullscreen() && iPlayer != null && options?.showScreenLockButton == true

    private val capturable: Boolean
        get() = isFullscreen() && iPlayer != null && options?.showSnapshotButton == true

    init {
        LayoutInflater.from(context).inflate(R.layout.fin_applet_layout_video_controller, this, true)
        // Forces the lazy lookup and gives playBottomBtnView a value before any option is applied.
        playBottomBtnView = playBottomBtn

        // Tint list setters exist from API 21, so older versions keep the layout's colors.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            seekBar.thumbTintList = ColorStateList.valueOf(context.resources.getColor(R.color.finColorAccent))
            seekBar.progressTintList = ColorStateList.valueOf(context.resources.getColor(R.color.finColorAccent))
            seekBar.secondaryProgressTintList = ColorStateList.valueOf(context.resources.getColor(R.color.fin_applet_grey_55))
            seekBar.progressBackgroundTintList = ColorStateList.valueOf(context.resources.getColor(R.color.fin_applet_grey_35))

            bufferingView.progressTintList = ColorStateList.valueOf(context.resources.getColor(R.color.finColorAccent))
            bufferingView.progressBackgroundTintList = ColorStateList.valueOf(context.resources.getColor(R.color.finColorAccent))
            bufferingView.secondaryProgressTintList = ColorStateList.valueOf(context.resources.getColor(R.color.finColorAccent))
            bufferingView.indeterminateTintList = ColorStateList.valueOf(context.resources.getColor(R.color.finColorAccent))
        }

        // The back button only leaves fullscreen; outside it a tap does nothing.
        backBtn.setOnClickListener {
            if (isFullscreen()) {
                PlayerWindowManager.exitFullscreen(context as Activity)
            }
        }

        (object : View.OnClickListener {
            override fun onClick(v: View) {
                iPlayer?.run {
                    if (state == VideoPlayer.STATE_STARTED) {
                        pause()
                    } else {
                        startPlayback(context)
                    }
                }
            }
        }).also {
            // One listener serves both play buttons: pause when started, otherwise start playback.
            playCenterBtn.setOnClickListener(it)
            playBottomBtn.setOnClickListener(it)
        }
        danmuBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Danmu goes through the bound PagePlayer rather than the cached PlayerControl,
                // and the button's selected state follows the result.
                player?.run {
                    setDanmuEnable(!isDanmuEnabled)
                    v.isSelected = isDanmuEnabled
                }
            }
        })
        mutedBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                iPlayer?.run {
                    isMuted = !isMuted
                    v.isSelected = isMuted
                }
            }
        })
        fullscreenBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val player = iPlayer
                if (player != null) {
                    if (player.isFullscreen()) {
                        player.exitFullscreen()
                    } else {
                        player.enterFullscreen()
                    }
                }
            }
        })

        backgroundPlayBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Tapping toggles background playback; nothing happens without a cached player.
                val player = iPlayer ?: return
                if (player.isBackgroundPlaying()) {
                    player.stopBackgroundPlay()
                } else {
                    // The permission check applies only when targeting API 28 or higher, the level
                    // from which the platform requires FOREGROUND_SERVICE to start a foreground
                    // service; without it an error is logged and shown instead of starting.
                    if (context.applicationInfo.targetSdkVersion >= Build.VERSION_CODES.P) {
                        if (context.hasPermission(Manifest.permission.FOREGROUND_SERVICE)) {
                            player.startBackgroundPlay()
                        } else {
                            val errorMsg = "No permission(Manifest.permission.FOREGROUND_SERVICE) declared in manifest file"
                            FinAppTrace.e(TAG, errorMsg)
                            player.showError(errorMsg)
                        }
                    } else {
                        player.startBackgroundPlay()
                    }
                }
            }
        })

        backgroundPlaybackExitBtn.setOnClickListener {
            // Acts only while a PagePlayer is bound and the cached player is playing in the
            // background.
            player?.run {
                iPlayer?.apply {
                    if (isBackgroundPlaying()) {
                        stopBackgroundPlay()
                    }
                }
            }
        }

        tvCastBtn.isGone = true
        tvCastBtn.setOnClickListener(TvCastClickListener)

        lockBtn.setOnClickListener {
            toggleLock()
        }

        captureBtn.setOnClickListener {
            iPlayer?.let { player ->
                player.capture { bitmap, file, uri, width, height, _ ->
                    if (file.exists()) {
                        Toast.makeText(context, context.getString(R.string.fin_applet_media_toast_capture_result, file.parent), Toast.LENGTH_SHORT).show()
                        // The preview is 120 dp wide with the capture's aspect ratio; multiplying
                        // before dividing keeps integer precision. Example: 360 px for 120 dp and
                        // a 1920×1080 capture give 360 × 1080 / 1920 = 202 px.
                        val imgWidth = context.dpToPx(120)
                        val imgHeight = height * imgWidth / width
                        captureResultView.layoutParams.apply {
                            this.width = imgWidth
                            this.height = imgHeight
                        }
                        captureResultView.requestLayout()
                        captureResultIv.setImageBitmap(bitmap)
                        captureResultView.visibility = View.VISIBLE
                        // The preview and its bitmap are cleared 6 s later.
                        captureResultView.postDelayWithRemember(6000L) {
                            captureResultView.visibility = View.GONE
                            captureResultIv.setImageDrawable(null)
                        }
                        // Tapping the preview shares the capture's uri as a JPEG through
                        // ACTION_SEND.
                        captureResultIv.setOnClickListener {
                            val intent = Intent(Intent.ACTION_SEND)
                            intent.putExtra(Intent.EXTRA_STREAM, uri)
                            intent.type = "image/jpeg"
                            context.startActivity(intent)
                        }
                    }
                }
            }
        }

        seekBar.setOnSeekBarChangeListener(seekBarListener)

        (context as FinAppHomeActivity).run {
            // Ties playback to the host activity: destroy the player with it, pause on pause and
            // play again on resume.
            lifecycleRegistry.addObserver(object : LifecycleObserver {
                override fun onDestroy() {
                    iPlayer?.destroy()
                }

                override fun onPause() {
                    // Only a bound controller pauses; with autoPauseIfOpenNative set and no
                    // background playback, a started video is paused and flagged to play on
                    // resume. isActivityPaused is set whenever a player is bound and resolved.
                    if (player != null) {
                        iPlayer?.run {
                            if (options.autoPauseIfOpenNative() && !isBackgroundPlaying()) {
                                if (videoPlayer.state == VideoPlayer.STATE_STARTED) {
                                    pause()
                                    setFlag("autoPlayIfResumeNative", true)
                                }
                            }
                            setFlag("isActivityPaused", true)
                        }
                    }
                }

                override fun onResume() {
                    super.onResume()
                    iPlayer?.run {
                        // A video paused by onPause plays again unless the player is in error;
                        // otherwise, in state 3, autoplay resumes it. The paused flag is cleared
                        // either way.
                        if (getFlag("autoPlayIfResumeNative") && state != VideoPlayer.STATE_ERROR) {
                            play()
                            setFlag("autoPlayIfResumeNative", false)
                        } else if (3 == state) {
                            if (options?.autoplay == true) {
                                resume()
                            }
                        }
                        setFlag("isActivityPaused", false)
                    }
                }
            })
        }
    }

    /**
     * serverListener is registered only while attached; detaching also releases the binding.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        PlayerWindowManager.addCallback(serverListener)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        PlayerWindowManager.removeCallback(serverListener)
        release()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Control visibility is rechecked on resize because the progress layout's default depends
        // on the seek bar's width.
        updateControlVisibility()
    }

    fun setObjectFitMode(fitMode: String) {
        // Unknown modes leave the thumbnail's scale type unchanged.
        when (fitMode) {
            "contain" -> thumbView.scaleType = ImageView.ScaleType.FIT_CENTER
            "cover" -> thumbView.scaleType = ImageView.ScaleType.CENTER_CROP
            "fill" -> thumbView.scaleType = ImageView.ScaleType.FIT_XY
        }
    }

    fun setOnControlBarsToggleListener(listener: ControlBarsToggleListener?) {
        controlBarsListener = listener
    }

    /**
     * Bars count as hidden whenever the top bar is not VISIBLE: INVISIBLE after a fade out, GONE
     * after updateControlVisibility.
     */
    private val isControlBarsHidden get() = isTopBarHidden()

    private fun isTopBarHidden() = topBar.visibility != View.VISIBLE

    private fun isFullscreen() = iPlayer?.isFullscreen() ?: false

    private val isControlsEnabled get() = options?.controls.isTrue()

    private fun createAnimatorSet(): AnimatorSet = AnimatorSet().apply {
        duration = context.resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
    }

    /**
     * The lock button's selected state is the source of truth and is copied to the player. Locking
     * hides the bars and fades the lock button out after the delay; unlocking brings the bars
     * back. The four fullscreen gestures are then switched together from the lock state.
     */
    private fun toggleLock() {
        lockBtn.isSelected = !lockBtn.isSelected

        iPlayer?.isLocked = lockBtn.isSelected

        if (iPlayer?.isLocked == true) {
            hideControlBarsNow()
            scheduleHideView(lockBtn)
        } else {
            showControlBars()
        }
        gestureEnablerFullscreen?.run {
            val enabled = !iPlayer?.isLocked.isEnabledFlag()
            isProgressGestureEnabled = enabled
            isBrightnessGestureEnabled = enabled
            isVolumeGestureEnabled = enabled
            isPlayGestureEnabled = enabled
        }
    }

    /**
     * In fullscreen turns the fullscreen enabler on and the portrait one off, the reverse
     * otherwise, and copies the gesture options into the active one. Vertical slides set volume
     * and brightness together, from vslideGestureInFullscreen in fullscreen and vslideGesture
     * elsewhere. Without a cached player nothing changes.
     */
    fun updateGestureHandlers() {
        iPlayer?.run {
            if (isFullscreen()) {
                gestureEnablerFullscreen?.setEnabled(true)
                gestureEnablerPortrait?.setEnabled(false)
                gestureEnablerFullscreen?.isPlayGestureEnabled = options?.enablePlayGesture == true
                gestureEnablerFullscreen?.isProgressGestureEnabled = options?.enableProgressGesture.isTrue()
                gestureEnablerFullscreen?.isVolumeGestureEnabled = options?.vslideGestureInFullscreen.isTrue()
                gestureEnablerFullscreen?.isBrightnessGestureEnabled = options?.vslideGestureInFullscreen.isTrue()
            } else {
                FinAppTrace.d(
                    TAG,
                    "NotFullscreen(enableProgressGesture=${options?.enableProgressGesture}, vslideGesture=${options?.vslideGesture}) state=$state"
                )
                gestureEnablerPortrait?.setEnabled(true)
                gestureEnablerFullscreen?.setEnabled(false)
                gestureEnablerPortrait?.isPlayGestureEnabled = options?.enablePlayGesture == true
                gestureEnablerPortrait?.isProgressGestureEnabled = options?.enableProgressGesture.isTrue()
                gestureEnablerPortrait?.isVolumeGestureEnabled = options?.vslideGesture.isTrue()
                gestureEnablerPortrait?.isBrightnessGestureEnabled = options?.vslideGesture.isTrue()
            }
        }
    }

    /**
     * Undoes bindPlayer: cancels a pending auto-hide, removes every listener from the cached
     * player and unhooks both gesture handlers. The enablers and player are cleared even when no
     * cached player resolves; pageId and playerId are kept.
     */
    fun release() {
        removeCallbacks(delayedHideRunnable)
        iPlayer?.apply {
            removeListener(infoListener)
            removeListener(bufferingListener)
            removeListener(errorListener)
            removeListener(playerStateListener)
            removeListener(progressListener)
            removeListener(fullscreenListener)
            pageView?.pageWebView?.removeTouchHandler(gestureEnablerPortrait)
            gestureView.videoGestureHandler = null
        }
        gestureEnablerPortrait = null
        gestureEnablerFullscreen = null
        player = null
    }

    /**
     * The ids are stored first because every listener below attaches to iPlayer, resolved from the
     * cache by them; if no entry matches, only the ids and player are stored. The portrait enabler
     * becomes a touch handler on the page's web view and the fullscreen one drives GestureView2
     * through a VideoGestureHandler.
     */
    fun bindPlayer(player: PagePlayer) {
        this.player = player
        pageId = player.pageId
        playerId = player.playerId

        iPlayer?.apply {
            addListener(infoListener)
            addListener(bufferingListener)
            addListener(errorListener)
            addListener(playerStateListener)
            addListener(progressListener)
            addListener(fullscreenListener)

            // A player already playing starts with the bars hidden.
            if (state == VideoPlayer.STATE_STARTED) {
                hideControlBarsNow()
            }
            thumbView.visibility = if (isAnyOf(4)) View.GONE else View.VISIBLE
            gestureEnablerPortrait = GestureEnabler(player, gestureCallback)
            gestureEnablerFullscreen = GestureEnabler(player, gestureCallback)
            pageView?.pageWebView?.addTouchHandler(gestureEnablerPortrait)
            gestureView.videoGestureHandler = gestureEnablerFullscreen?.let(::VideoGestureHandler)
            options?.let { applyOptions(it) }
        }
    }

    private fun fadeOutView(view: View) {
        animateAlpha(view, 0f, HideViewListener(view))
    }

    /**
     * Re-derives every control from the given options and the cached player; does nothing without
     * a cached player.
     */
    fun applyOptions(options: PlayerOptions) {
        iPlayer?.let { player ->
            updateControlVisibility()
            // Back button and title appear only in fullscreen; elsewhere the title is invisible
            // rather than gone, keeping its space.
            backBtn.isGone = !isFullscreen()
            titleView.text = options.title
            titleView.isInvisible = !isFullscreen()
            danmuBtn.visibility = options.danmuBtnVisibility
            danmuBtn.isSelected = player.isDanmuEnabled
            mutedBtn.visibility = options.getMutedBtnVisibility()
            mutedBtn.isSelected = player.isMuted
            fullscreenBtn.visibility = options.getFullscreenBtnVisibility()
            fullscreenBtn.isSelected = PlayerWindowManager.isFullscreenFor(player.pageId, player.playerId)
            lockBtn.isGone = lockable.not()
            lockBtn.isSelected = player.isLocked
            captureBtn.isGone = capturable.not()
            backgroundPlayBtn.isGone = options.showBackgroundPlaybackButton != true

            // The thumbnail shows only while the player is not playing.
            val showThumbnail = player.isPlaying.not()
            thumbView.isGone = showThumbnail.not()
            updateGestureHandlers()
        }
    }

    /**
     * A recycled bitmap can no longer be drawn, so the thumbnail is cleared instead.
     */
    override fun setCover(cover: Bitmap, from: String) {
        if (cover.isRecycled) {
            thumbView.setImageDrawable(null)
        } else {
            thumbView.setImageBitmap(cover)
        }
    }

    /**
     * Whole seconds as mm:ss, truncating milliseconds; minutes do not roll into hours. Example:
     * 125400 ms gives 02:05 and 3725000 ms gives 62:05.
     */
    private fun formatTime(millisec: Int): String {
        val sec = millisec / 1000
        val min = sec / 60
        val remainingSec = sec % 60
        return timeFormat.format(min) + ":" + timeFormat.format(remainingSec)
    }

    /**
     * Returns early with no bound player, with controls off, or before playback while the center
     * play button is in charge. Otherwise cancels a pending hide and fades in the lock button
     * alone when locked, or the bars plus the lock, capture and play buttons the options allow.
     * After the set ends it posts the auto-hide if asked and reports visible to
     * controlBarsListener.
     */
    private fun showControlBars(hideAfterDelayed: Boolean = true) {
        if (player == null) return
        if (isControlsEnabled.not()) return
        if (iPlayer?.state.containsValue(VideoPlayer.STATE_IDLE, VideoPlayer.STATE_INITIALIZED, VideoPlayer.STATE_PREPARING, VideoPlayer.STATE_PREPARED) && options?.showCenterPlayBtn.isTrue()) return

        removeCallbacks(delayedHideRunnable)

        createAnimatorSet().apply {
            val list = arrayListOf<Animator>()
            FinAppTrace.d(TAG, "showControlBars lockable=$lockable isLocking=${iPlayer?.isLocked}")
            if (lockable && iPlayer?.isLocked == true) {
                list.add(createFadeInAnimator(lockBtn))
            } else {
                list.add(createFadeInAnimator(topBar))
                list.add(createFadeInAnimator(bottomBar))
                if (lockable) {
                    list.add(createFadeInAnimator(lockBtn))
                }
                if (capturable) {
                    list.add(createFadeInAnimator(captureBtn))
                }
                if (options?.showPlayBtn.isTrue()) {
                    list.add(createFadeInAnimator(playBottomBtnView))
                }
            }
            playTogether(list)
            playWithCallback(this) {
                if (hideAfterDelayed) {
                    postDelayed(delayedHideRunnable, CONTROL_BARS_SHOWING_DURATION)
                }
                iPlayer?.let {
                    controlBarsListener?.onControlBarsToggled(it, true)
                }
            }
        }
    }

    private fun hideControlBarsNow() {
        // Same pre-playback guard as showControlBars, so the center play layout is never faded
        // away.
        if (iPlayer?.state.containsValue(VideoPlayer.STATE_IDLE, VideoPlayer.STATE_INITIALIZED, VideoPlayer.STATE_PREPARING, VideoPlayer.STATE_PREPARED) && options?.showCenterPlayBtn.isTrue()) return

        removeCallbacks(delayedHideRunnable)

        // Fades the bars and any optional buttons together, then reports hidden to
        // controlBarsListener once the set ends.
        createAnimatorSet().apply {
            val list = arrayListOf<Animator>()
            list.add(createFadeOutAnimator(topBar))
            list.add(createFadeOutAnimator(bottomBar))
            if (capturable) {
                list.add(createFadeOutAnimator(captureBtn))
            }
            if (iPlayer?.isLocked.isEnabledFlag()) {
                list.add(createFadeOutAnimator(lockBtn))
            }
            if (options?.showPlayBtn.isTrue()) {
                list.add(createFadeOutAnimator(playBottomBtnView))
            }
            playTogether(list)
            playWithCallback(this) {
                iPlayer?.let {
                    controlBarsListener?.onControlBarsToggled(it, false)
                }
            }
        }
    }

    private fun scheduleHideView(view: View) {
        // The same runnable is tagged so that animateAlpha can cancel it.
        val hideTask = Runnable { fadeOutView(view) }
        view.postDelayed(hideTask, CONTROL_BARS_SHOWING_DURATION)
        view.setTag(R.id.fin_applet_animation_delay_runnable, hideTask)
    }

    /**
     * Picks the play button in use from getPlayButtonPosition, hiding the other, then lays out
     * controls by state: preparing hides the center view, the pre-play states show either the
     * center layout or the bars by showCenterPlayBtn, and other states show or hide the bars by
     * controls. Without options nothing changes.
     */
    fun updateControlVisibility() {
        options?.let { options ->
            playBottomBtnView = when (options.getPlayButtonPosition()) {
                "center" -> {
                    playBottomBtn.visibility = View.GONE
                    playCenterBtn
                }
                else -> {
                    playCenterBtn.visibility = View.GONE
                    playBottomBtn
                }
            }

            // The spinner shows only while preparing.
            bufferingView.visibility = if (iPlayer?.state == VideoPlayer.STATE_PREPARING) View.VISIBLE else View.GONE

            when {
                iPlayer?.state == VideoPlayer.STATE_PREPARING -> playCenterView.visibility = View.GONE
                iPlayer?.state.containsValue(VideoPlayer.STATE_IDLE, VideoPlayer.STATE_INITIALIZED, VideoPlayer.STATE_PREPARED) -> {
                    if (options.showCenterPlayBtn.isTrue()) {
                        playCenterView.visibility = View.VISIBLE
                        playCenterBtn.visibility = View.VISIBLE
                        // Alpha is reset because an earlier fade may have left the button
                        // transparent.
                        playCenterBtn.alpha = 1f
                        centerDurationTv.visibility = View.VISIBLE
                        topBar.visibility = View.GONE
                        bottomBar.visibility = View.GONE
                    } else {
                        playCenterView.visibility = View.GONE
                        playCenterBtn.visibility = View.GONE
                        centerDurationTv.visibility = View.GONE
                        topBar.visibility = View.VISIBLE
                        bottomBar.visibility = View.VISIBLE
                        playBottomBtnView.visibility = if (options.showPlayBtn.isTrue()) View.VISIBLE else View.GONE
                        updateProgressLayout(options)
                    }
                }
                options.controls.isTrue() -> {
                    topBar.visibility = View.VISIBLE
                    bottomBar.visibility = View.VISIBLE
                    playBottomBtnView.visibility = if (options.showPlayBtn.isTrue()) View.VISIBLE else View.GONE
                    // When the center button is the one in use, its container follows its
                    // visibility.
                    if (playBottomBtnView == playCenterBtn) {
                        playCenterView.visibility = playBottomBtnView.visibility
                    }
                    updateProgressLayout(options)
                }
                else -> {
                    topBar.visibility = View.GONE
                    bottomBar.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Explicit true shows the progress layout and false makes it invisible, keeping its space;
     * with no value it shows only when the seek bar is wider than 240 dp.
     */
    private fun updateProgressLayout(options: PlayerOptions) {
        when {
            options.showProgress == true -> {
                progressLayout.visibility = View.VISIBLE
            }
            options.showProgress.isFalse() -> {
                progressLayout.visibility = View.INVISIBLE
            }
            else -> {
                progressLayout.visibility = if (seekBar.width > context.dpToPx(240)) {
                    View.VISIBLE
                } else {
                    View.INVISIBLE
                }
            }
        }
    }

    /**
     * Cancels the view's running alpha animation and any pending delayed runnable, both kept in
     * view tags, then fades from the current alpha. Inside super the wrapped listener runs first
     * and clears both tags, and only then is the runnable posted and tagged, so the new tag
     * survives and the next call can cancel it.
     */
    private fun animateAlpha(view: View, alpha: Float, listener: Animator.AnimatorListener?, runnable: Runnable? = null) {
        val animator = view.getTag(R.id.fin_applet_animation_tag) as? Animator
        if (animator != null && animator.isRunning) {
            animator.cancel()
        }

        val runnable2 = view.getTag(R.id.fin_applet_animation_delay_runnable) as? Runnable
        if (runnable2 != null) {
            view.removeCallbacks(runnable2)
        }

        val alphaAnimation = ObjectAnimator.ofFloat(view, "alpha", view.alpha, alpha)
        alphaAnimation.addListener(object : ChainedAnimatorListener(listener) {

            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                runnable?.let {
                    view.postDelayed(it, CONTROL_BARS_SHOWING_DURATION)
                    view.setTag(R.id.fin_applet_animation_delay_runnable, it)
                }
            }
        })
        alphaAnimation.duration = view.context.resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
        alphaAnimation.start()
        // Tagged after start so a later call can cancel this animation.
        view.setTag(R.id.fin_applet_animation_tag, alphaAnimation)
    }

    /**
     * Starting from the current alpha lets an interrupted fade continue without a jump.
     */
    private fun createAlphaAnimator(view: View, alpha: Float): ObjectAnimator {
        return ObjectAnimator.ofFloat(view, "alpha", view.alpha, alpha)
    }

    /**
     * The fading view is disabled at start so it takes no clicks, and ends INVISIBLE, keeping its
     * layout space.
     */
    private fun createFadeOutAnimator(view: View) = createAlphaAnimator(view, 0f).apply {
        addListener(FadeOutListener(view))
    }

    /**
     * Fade-ins make the view visible and enabled at start, except the center view, whose enabled
     * state is left alone.
     */
    private fun createFadeInAnimator(view: View) = createAlphaAnimator(view, 1f).apply {
        addListener(FadeInListener(view))
    }

    /**
     * With hideAfterDelayed the view fades out again after the controls delay.
     */
    private fun showView(view: View, hideAfterDelayed: Boolean) {
        var runnable: Runnable? = null
        if (hideAfterDelayed) {
            runnable = Runnable { fadeOutView(view) }
        }
        animateAlpha(view, 1f, ShowViewListener(view), runnable)
    }

    /**
     * The callback runs only on a normal end: ChainedAnimatorListener drops the wrapped listener
     * on cancel, so a cancelled set neither posts the auto-hide nor notifies.
     */
    private fun playWithCallback(animator: AnimatorSet, callback: () -> Unit) {
        animator.addListener(ChainedAnimatorListener(CallbackAnimatorListener(callback)))
        animator.start()
    }

    /**
     * The first two codes toggle the buffering spinner, as their trace labels say; 802 only
     * refreshes the time texts.
     */
    private val infoListener = VideoPlayer.OnInfoListener { source, what, extra ->
        FinAppTrace.d(TAG, "onInfo what=$what extra=$extra")
        when (what) {
            701 -> {
                FinAppTrace.d(TAG, "onInfo BUFFERING_START")
                bufferingView.visibility = View.VISIBLE
            }
            702 -> {
                FinAppTrace.d(TAG, "onInfo BUFFERING_END")
                bufferingView.visibility = View.GONE
            }
            802 -> {
                positionTv.text = formatTime(source.position.orZero())
                durationTv.text = formatTime(source.duration.orZero())
            }
        }
    }

    /**
     * Buffered percent becomes a position on the bar. Example: 40 percent of 200000 ms sets the
     * secondary progress to 80000.
     */
    private val bufferingListener =
        VideoPlayer.BufferingListener { source, percent -> seekBar.secondaryProgress = ((percent / 100f) * source.duration).toInt() }

    /**
     * Hides the spinner and toasts the raw error codes.
     */
    private val errorListener = VideoPlayer.ErrorListener { _, what, extra, _ ->
        bufferingView.visibility = View.GONE
        Toast.makeText(context, "error($what, $extra)", Toast.LENGTH_SHORT).show()
    }

    /**
     * Time texts come from the player, while max and progress come from the callback values;
     * progress is skipped while the user drags the thumb.
     */
    private val progressListener = VideoPlayer.OnProgressListener { source, position, duration ->
        positionTv.text = formatTime(source.position.orZero())
        durationTv.text = formatTime(source.duration.orZero())
        seekBar.max = duration
        if (!seekBarListener.isTracking()) {
            seekBar.progress = position
        }
    }

    /**
     * Entering fullscreen hides the bars; the mask is visible exactly while fullscreen.
     */
    private val fullscreenListener = VideoPlayer.OnFullscreenChangeListener { _, isFullscreen ->
        if (isFullscreen) hideControlBarsNow()
        backgroundPlaybackMaskView.visibility = if (isFullscreen) View.VISIBLE else View.GONE
    }

    /**
     * Ends a fadeOutView: the view goes GONE and its animation tags are cleared.
     */
    private class HideViewListener(private val target: View) : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            target.visibility = View.GONE
            target.setTag(R.id.fin_applet_animation_tag, null)
            target.setTag(R.id.fin_applet_animation_delay_runnable, null)
        }
    }

    private class FadeOutListener(private val target: View) : AnimatorListenerAdapter() {
        override fun onAnimationStart(animation: Animator) {
            target.isEnabled = false
        }

        /**
         * INVISIBLE rather than GONE, so the bars keep their space and isTopBarHidden sees them as
         * hidden.
         */
        override fun onAnimationEnd(animation: Animator) {
            target.visibility = View.INVISIBLE
            target.setTag(R.id.fin_applet_animation_tag, null)
            target.setTag(R.id.fin_applet_animation_delay_runnable, null)
        }
    }

    /**
     * An inner class because it compares against playCenterView.
     */
    private inner class FadeInListener(private val target: View) : AnimatorListenerAdapter() {
        override fun onAnimationStart(animation: Animator) {
            if (target != playCenterView) {
                target.isEnabled = true
            }
            target.visibility = View.VISIBLE
        }

        override fun onAnimationEnd(animation: Animator) {
            target.setTag(R.id.fin_applet_animation_tag, null)
            target.setTag(R.id.fin_applet_animation_delay_runnable, null)
        }
    }

    private class ShowViewListener(private val target: View) : AnimatorListenerAdapter() {
        override fun onAnimationStart(animation: Animator) {
            target.visibility = View.VISIBLE
        }

        override fun onAnimationEnd(animation: Animator) {
            target.setTag(R.id.fin_applet_animation_tag, null)
            target.setTag(R.id.fin_applet_animation_delay_runnable, null)
        }
    }

    /**
     * Forwards callbacks to a wrapped listener and drops it after end or cancel, so the wrapped
     * end and cancel fire at most once; the onAnimationEnd the framework sends right after a
     * cancel never reaches it.
     */
    private open class ChainedAnimatorListener(
        private var wrappedListener: Animator.AnimatorListener?
    ) : SimpleAnimatorListener() {

        override fun onAnimationCancel(animation: Animator) {
            super.onAnimationCancel(animation)
            wrappedListener?.onAnimationCancel(animation)
            wrappedListener = null
        }

        override fun onAnimationEnd(animation: Animator) {
            super.onAnimationEnd(animation)
            wrappedListener?.onAnimationEnd(animation)
            wrappedListener = null
        }

        override fun onAnimationRepeat(animation: Animator) {
            super.onAnimationRepeat(animation)
            wrappedListener?.onAnimationRepeat(animation)
        }

        override fun onAnimationStart(animation: Animator) {
            super.onAnimationStart(animation)
            wrappedListener?.onAnimationStart(animation)
        }

        override fun onAnimationStart(animation: Animator, isReverse: Boolean) {
            super.onAnimationStart(animation, isReverse)
            wrappedListener?.onAnimationStart(animation)
        }

        override fun onAnimationEnd(animation: Animator, isReverse: Boolean) {
            super.onAnimationEnd(animation, isReverse)
            wrappedListener?.onAnimationEnd(animation)
            wrappedListener = null
        }
    }

    /**
     * Runs the action when the animation ends.
     */
    private open class CallbackAnimatorListener(private val action: () -> Unit) : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            super.onAnimationEnd(animation)
            action.invoke()
        }
    }

    private object TvCastClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
        }
    }

    /**
     * visible is true after a show animation ends and false after a hide.
     */
    interface ControlBarsToggleListener {
        fun onControlBarsToggled(player: PlayerControl, visible: Boolean)
    }

    /**
     * One-shot listeners that change a view's visibility at start or end, then detach through
     * SelfRemovingAnimatorListener.
     */
    class ShowViewOnStartListener(private val view: View) : SelfRemovingAnimatorListener() {

        override fun onAnimationStart(animation: Animator?) {
            super.onAnimationStart(animation)

            view.visibility = View.VISIBLE
        }
    }

    class HideViewOnEndListener(private val view: View) : SelfRemovingAnimatorListener() {
        override fun onAnimationEnd(animation: Animator?) {
            super.onAnimationEnd(animation)
            view.visibility = View.GONE
        }
    }

    class HideOnEndListener(private val view: View) : SelfRemovingAnimatorListener() {
        override fun onAnimationEnd(animation: Animator?) {
            super.onAnimationEnd(animation)

            view.visibility = View.GONE
        }
    }

    class ShowOnStartListener(private val view: View) : SelfRemovingAnimatorListener() {
        override fun onAnimationStart(animation: Animator?) {
            super.onAnimationStart(animation)

            view.visibility = View.VISIBLE
        }
    }

    /**
     * Chains a wrapped listener like the one in animateAlpha and, after the end, posts the
     * runnable with the controls delay and tags it on the view so it can be cancelled.
     */
    private class DelayedRunnableListener(
        wrappedListener: Animator.AnimatorListener?,
        private val view: View,
        private val runnable: Runnable?,
        showChainable: Animator.AnimatorListener?
    ) : ChainedAnimatorListener(wrappedListener) {

        override fun onAnimationEnd(animation: Animator) {
            super.onAnimationEnd(animation)

            runnable?.let {
                view.postDelayed(it, CONTROL_BARS_SHOWING_DURATION)
                view.setTag(R.id.fin_applet_animation_delay_runnable, it)
            }
        }
    }

    /**
     * Runs the callback when the animation ends; it changes no visibility itself.
     */
    class ShowOnEndListener(private val callback: () -> Unit) : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator?) {
            super.onAnimationEnd(animation)
            callback()
        }
    }
}
