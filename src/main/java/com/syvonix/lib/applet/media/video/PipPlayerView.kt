/*
 * Shows one PlayerControl in a small floating window: init inflates a texture view, close button
 * and progress bar, setPlayer attaches a player and release detaches it. setPlayer releases the
 * previous player first, so at most one player holds this view's listeners and surface. Touches
 * drag the view by changing its translation, and the end of a drag animates it to the nearer side
 * edge and back inside the vertical margins. pageId and playerId read through to the attached
 * player and throw while none is attached.
 */
package com.syvonix.lib.applet.media.video

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import com.syvonix.lib.applet.media.video.player.PlayerControl
import com.syvonix.lib.applet.media.video.player.VideoPlayer
import com.syvonix.lib.applet.util.extension.dpToPxRound
import com.syvonix.uniplugins_mopsdk.R
import kotlin.math.abs

/**
 * A picture-in-picture player view.
 */
class PipPlayerView(context: Context) : FrameLayout(context) {

    /**
     * Lookups run on first use, which has to come after the inflate in init; the delegated
     * properties below read through these.
     */
    private val textureViewLazy = lazy { findViewById<TextureView>(R.id.pip_player_texture_view) }
    private val closeBtnLazy = lazy { findViewById<ImageView>(R.id.pip_player_close_btn) }
    private val progressBarLazy = lazy { findViewById<ProgressBar>(R.id.pip_player_progress_bar) }

    private val textureView  by textureViewLazy
    private val closeBtn by closeBtnLazy
    private val progressBar by progressBarLazy

    private var player: PlayerControl? = null
    private var surface: Surface? = null

    private var surfaceCallback: ((Surface) -> Unit)? = null

    private val playerStateListener = NoOpPlayerListener

    private var internalCloseCallback: (() -> Unit)? = null

    /**
     * Max is set before progress so the new value is not clamped to the old range.
     */
    private val progressListener = object : VideoPlayer.OnProgressListener {
        override fun onProgress(player: VideoPlayer, progress: Int, max: Int) {
            progressBar.max = max
            progressBar.progress = progress
        }
    }

    /**
     * Raw screen coordinates are kept because the view moves under the finger while dragging,
     * which would skew view-relative ones. downX/downY anchor the slop test; lastX/lastY hold the
     * previous event for per-move deltas.
     */
    private var downX = 0f
    private var downY = 0f

    private var lastX = 0f
    private var lastY = 0f

    private var dragging = false

    /**
     * Margin kept between the view and the edges of its parent when it snaps.
     */
    private val edgeMargin = 16.dpToPxRound(context)

    private val touchSlop: Int

    /**
     * The id of the page which comes from.
     */
    val pageId: Int get() = player?.getPageId() ?: throw IllegalStateException("No remote player.")

    /**
     * The id of the player who owns the view.
     */
    val playerId: String get() = player?.getPlayerId() ?: throw IllegalStateException("No remote player.")

    init {
        LayoutInflater.from(context).inflate(R.layout.fin_applet_layout_pip_player, this, true)

        id = R.id.fin_applet_pip_player
        setBackgroundColor(Color.BLACK)

        textureView.surfaceTextureListener = PipSurfaceTextureListener(this)

        closeBtn.setOnClickListener(CloseClickListener(this))

        touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        event ?: return super.onTouchEvent(event)

        fun smoothMove() {
            val parent = parent as View

            // Scaled size, because the snap positions the drawn, scaled view.
            val finalWidth = width * scaleX
            val finalHeight = height * scaleY

            // snap to left & right.
            val finalX = if (translationX < (parent.width - finalWidth) / 2) {
                // Example with the parent at left 0: parent 1080 px wide, view 400 px, margin 48
                // px. A translationX of 200 is below (1080 - 400) / 2 = 340, so the view goes to
                // 48; at 500 it goes to 1080 - 400 - 48 = 632.
                edgeMargin.toFloat()
            } else {
                (parent.right - finalWidth - edgeMargin).toFloat()
            }

            // snap to top & bottom.
            val finalY = when {
                // Y is only clamped: above the top margin it moves to the margin, past the bottom
                // margin it moves to bottom minus height minus margin, and in between it stays
                // where it is.
                translationY < edgeMargin -> edgeMargin.toFloat()
                translationY > (parent.bottom - finalHeight - edgeMargin) -> (parent.bottom - finalHeight - edgeMargin)
                else -> translationY
            }

            // setup animations.
            val animatorX = ObjectAnimator.ofFloat(this@PipPlayerView, "translationX", translationX, finalX)
            val animatorY = ObjectAnimator.ofFloat(this@PipPlayerView, "translationY", translationY, finalY)

            // Both axes animate together over the platform's short animation time.
            val set = AnimatorSet()
            set.playTogether(animatorX, animatorY)
            set.duration = context.resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
            set.start()
        }

        val callback = { super.onTouchEvent(event) }

        val x = event.rawX
        val y = event.rawY

        return when (event.action) {
            // Returning true claims the gesture so MOVE and UP come here; super still sees DOWN so
            // a later click can be detected.
            MotionEvent.ACTION_DOWN -> {
                lastX = x
                lastY = y

                downX = x
                downY = y

                super.onTouchEvent(event)
                true
            }
            MotionEvent.ACTION_MOVE -> {
                // Until the slop is crossed, moves only test the distance from the down point; the
                // move that crosses it shifts nothing and translation starts with the next one.
                // Example with a slop of 24: a move 30 px from the down point sets dragging, and
                // the view follows from the next event.
                if (!dragging) {
                    dragging = abs(x - downX) >= touchSlop || abs(y - downY) >= touchSlop
                } else {
                    val deltaX = x - lastX
                    val deltaY = y - lastY

                    Log.v("PipPlayer", "deltaX=$deltaX deltaY=$deltaY")

                    translationX += deltaX
                    translationY += deltaY
                }

                // Updated on every move, dragging or not, so the first drag delta is measured from
                // the previous event rather than from the down point.
                lastX = x
                lastY = y

                true
            }
            MotionEvent.ACTION_UP -> {
                // An ended drag snaps and consumes UP without calling super, so no click follows a
                // drag; a plain tap clears the anchors and hands UP to super.
                if (dragging) {
                    smoothMove()
                    dragging = false

                    true
                } else {
                    downX = 0f
                    downY = 0f
                    lastX = 0f
                    lastY = 0f

                    dragging = false
                    callback()
                }
            }
            else -> callback()
        }
    }

    /**
     * Shows player here: its progress when its options ask for it, and its picture once this
     * view's surface is there (PipSurfaceTextureListener hands it over then).
     */
    fun setPlayer(player: PlayerControl) {
        // Detaches any previous player first, so listeners and the surface are not left on two
        // players.
        release()
        this.player = player
        player.addListener(playerStateListener)
        player.addListener(progressListener)
        // Shown only when the option is exactly true; null options hide it.
        progressBar.visibility = if (player.options?.pictureInPictureShowProgress == true) View.VISIBLE else View.GONE
        // If the texture is not ready yet nothing is passed here, and the picture waits for the
        // surface texture listener.
        textureView.surfaceTexture?.let { player.setSurface(it) }
        visibility = View.VISIBLE
    }

    fun setOnInternalClose(callback: (() -> Unit)) {
        internalCloseCallback = callback
    }

    /**
     * Does nothing without a player; otherwise removes both listeners, clears the player's surface
     * and forgets the player.
     */
    fun release() {
        player?.apply {
            removeOnStateChangedListener(playerStateListener)
            removeOnProgressListener(progressListener)

            // The cast selects the Surface overload of setSurface rather than the SurfaceTexture
            // one used in setPlayer.
            setSurface(null as Surface?)

            this@PipPlayerView.player = null
            this@PipPlayerView.surfaceCallback = null
        }
    }
}
