/*
 * Turns raw touch events forwarded by a web view into video gestures: horizontal drags seek,
 * vertical drags on the left half change brightness, vertical drags on the right half change
 * volume, and taps become single or double taps. On a press, handleTouch hands the position to
 * every enabled gesture and to the tap detector. On each move, the first enabled gesture whose
 * matches returns true becomes activeGesture, gets onStart and then every later move, and is
 * released on up or cancel. Gestures are enabled by being added to gestureList, and the enabled
 * flag gates all handling.
 */
package com.syvonix.lib.applet.media.video

import android.content.Context
import android.graphics.Rect
import android.media.AudioManager
import android.os.Build
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import com.syvonix.lib.applet.media.video.gesture.GestureListener
import com.syvonix.lib.applet.page.view.webview.FinPageWebView
import com.syvonix.lib.applet.utils.MainHandlerHolder

/**
 * GestureEnabler defines touch interactions on a video.
 */
class GestureEnabler(private val view: View, val gestureListener: GestureListener) :
    FinPageWebView.TouchHandler {

    /** Double taps are forwarded to the listener only while this is set. */
    var isInteractive: Boolean = false
    /**
     * Reads and writes isInteractive, so both names share one flag.
     */
    var isPlayGestureEnabled: Boolean
        get() = isInteractive
        set(value) { isInteractive = value }
    /**
     * Assigning this property keeps the flag and gestureList in step; calling setSeekEnabled
     * directly changes only the list.
     */
    var isProgressGestureEnabled = false
        set(value) { field = value; setSeekEnabled(value) }
    var isVolumeGestureEnabled = false
        set(value) { field = value; setVolumeEnabled(value) }
    var isBrightnessGestureEnabled = false
        set(value) { field = value; setBrightnessEnabled(value) }
    /**
     * Touch slop in pixels, used both as a margin at the view edges and as the minimum horizontal
     * travel for seeking.
     */
    private val touchSlop = ViewConfiguration.get(view.context).scaledTouchSlop
    private val seekGesture : ViewGesture = object : ViewGesture(view) {
        private var inBounds : Boolean = false
        private var lastScrollX: Float = 0.toFloat()

        // Starts only if the press landed inside the horizontal margins and horizontal travel
        // beats both slop and vertical travel. With slop 16, a press at x=100 that reaches x=130
        // while y moves 5 gives dx=30, so seeking starts.
        override fun isGestureStart(x: Float, y: Float, bounds: Rect): Boolean {
            val dx = Math.abs(x - pressX)
            val dy = Math.abs(y - pressY)
            return inBounds && dx > touchSlop && dx > dy
        }

        override fun onEnterBounds(x: Float, y: Float, bounds: Rect) {
            // Evaluated once at press time, so only where the finger went down decides
            // eligibility.
            inBounds = x > bounds.left + touchSlop && x < bounds.right - touchSlop
        }

        override fun onStart(x: Float, y: Float) {
            super.onStart(x, y)
            lastScrollX = x
            gestureListener.onSeekStart()
        }

        override fun onScroll(x: Float, y: Float, dx: Float, dy: Float) {
            // Horizontal movement as a fraction of the width inside the margins. With width 1000
            // and slop 16 the divisor is 968, so a 20 px move gives about 0.0207 and is reported.
            // lastScrollX advances only when a value is reported, so small moves add up until they
            // reach 0.01.
            val delta = (x - lastScrollX) / (view.width - touchSlop * 2)
            if (Math.abs(delta) >= 0.01) {
                gestureListener.onSeekChanged(delta)
                lastScrollX = x
            }
        }

        override fun onRelease(x: Float, y: Float) {
            super.onRelease(x, y)
            gestureListener.onSeekEnd()
        }
    }

    private val brightnessGesture : ViewGesture = object : ViewGesture(view) {
        private var inBounds : Boolean = false

        private var scrollRange: Int = 0
        private var minStep: Float = 0.toFloat()
        private var lastPos: Float = 0.toFloat()

        // There is no slop threshold, so the first move whose vertical travel exceeds its
        // horizontal travel starts it.
        override fun isGestureStart(x: Float, y: Float, bounds: Rect): Boolean {
            val dx = Math.abs(x - pressX)
            val dy = Math.abs(y - pressY)
            return inBounds && dy > dx
        }

        override fun onEnterBounds(x: Float, y: Float, bounds: Rect) {
            // Eligible presses lie in the left half of the view, away from the left and bottom
            // margins.
            inBounds =
                x >= bounds.left + touchSlop && x < bounds.left + view.width / 2 && y > bounds.top && y < bounds.bottom - touchSlop
        }

        override fun onStart(x: Float, y: Float) {
            super.onStart(x, y)

            // With height 800 and slop 16, scrollRange is 768 and minStep is 768 / 256 = 3 px.
            scrollRange = view.height - touchSlop * 2
            minStep = scrollRange / LUM_STEPS
            lastPos = y
            gestureListener.onBrightnessStart()
        }

        override fun onScroll(x: Float, y: Float, dx: Float, dy: Float) {
            val delta = (y - lastPos)
            if (Math.abs(delta) >= minStep) {
                // Negated because screen y grows downward, so dragging up gives a positive
                // fraction. Moving up 6 px over a range of 768 reports about 0.0078.
                gestureListener.onBrightnessChanged(-delta / scrollRange)
                lastPos = y
            }
        }

        override fun onRelease(x: Float, y: Float) {
            super.onRelease(x, y)
            gestureListener.onBrightnessEnd()
        }
    }

    private val volumeGesture: ViewGesture = object : ViewGesture(view) {
        private var scrollRange: Int = 0
        private var minStep: Float = 0.toFloat()
        private var lastPos: Float = 0.toFloat()
        private var inBounds: Boolean = false

        override fun isGestureStart(x: Float, y: Float, bounds: Rect): Boolean {
            val dx = Math.abs(x - pressX)
            val dy = Math.abs(y - pressY)
            return inBounds && dy > dx
        }

        override fun onEnterBounds(x: Float, y: Float, bounds: Rect) {
            // Eligible presses lie in the right half of the view, away from the right margin.
            inBounds =
                x >= bounds.right - bounds.width() / 2 && x < bounds.right - touchSlop
        }

        override fun onStart(x: Float, y: Float) {
            super.onStart(x, y)

            scrollRange = view.height - touchSlop * 2
            // getStreamMinVolume needs API 28 (P); on older versions the minimum is taken as 0.
            val audioManager = view.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            val minVolume =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) audioManager.getStreamMinVolume(
                    AudioManager.STREAM_MUSIC
                ) else 0
            // One step is the drag distance for one volume index. With range 768, maximum 15 and
            // minimum 0, minStep is 51.2 px.
            minStep = scrollRange * 1.0f / (maxVolume - minVolume)
            lastPos = y
            gestureListener.onVolumeStart()
        }

        override fun onScroll(x: Float, y: Float, dx: Float, dy: Float) {
            val delta = (y - lastPos)
            if (Math.abs(delta) >= minStep) {
                gestureListener.onVolumeChanged(-delta / scrollRange)
                lastPos = y
            }
        }

        override fun onRelease(x: Float, y: Float) {
            super.onRelease(x, y)
            gestureListener.onVolumeEnd()
        }
    }

    private val tapDetector: TapDetector = object : TapDetector(view.context) {
        override fun onDoubleTap() {
            if (isInteractive) {
                gestureListener.onDoubleTap()
            }
        }

        override fun onSingleTap() {
            gestureListener.onSingleTap()
        }
    }

    private var enabled: Boolean = false
    private var activeGesture: TouchGesture? = null
    private val gestureList = ArrayList<TouchGesture>()
    private val location = IntArray(2)
    private val bounds = Rect()

    /**
     * The on-screen rectangle is recomputed on every call because the view can move inside the
     * page; the test uses raw screen coordinates.
     */
    override fun canHandleTouch(ev: MotionEvent): Boolean {
        view.getLocationOnScreen(location)
        bounds.set(
            location[0],
            location[1],
            location[0] + view.width,
            location[1] + view.height
        )
        if (bounds.contains(ev.rawX.toInt(), ev.rawY.toInt())) {
            return true
        }
        return false
    }

    override fun handleTouch(ev: MotionEvent): Boolean {
        // While disabled, every event is left to the web view and no gesture or tap state changes.
        if (!enabled) return false

        // Raw screen coordinates are used so they match the bounds built from getLocationOnScreen.
        val x = ev.rawX
        val y = ev.rawY

        when (ev.action) {

            MotionEvent.ACTION_DOWN -> {
                // Every enabled gesture records the press, because which one will match is unknown
                // until the finger moves.
                for (gesture in gestureList) gesture.onPress(x, y)
                tapDetector.onDown(x, y) // tracks taps
                return false // do not consume event forwarded by the WebView
            }

            MotionEvent.ACTION_UP -> {
                // A release that ends a gesture is not fed to the tap detector, so a drag never
                // counts as a tap.
                if (activeGesture != null) {
                    activeGesture!!.onRelease(x, y)
                    activeGesture = null
                } else {
                    tapDetector.onUp(x, y) // tracks taps
                }
                return false // do not consume event forwarded by the WebView
            }
            MotionEvent.ACTION_CANCEL -> {
                if (activeGesture != null) {
                    activeGesture!!.onRelease(x, y)
                    activeGesture = null
                }
                // A cancelled touch also drops any pending single tap, so it is not reported
                // later.
                tapDetector.cancelSingleTap(x, y)
                return false // do not consume event forwarded by the WebView
            }

            MotionEvent.ACTION_MOVE -> {
                // Once a gesture is active, moves go only to it until up or cancel, and no other
                // gesture can take over.
                if (activeGesture != null) {
                    activeGesture!!.onMove(x, y)
                    return true // consume event only when a gesture is active
                }

                // The first match wins, and list order is the order in which gestures were
                // enabled.
                for (gesture in gestureList) {
                    if (gesture.matches(x, y)) {
                        activeGesture = gesture
                        break
                    }
                }

                if (activeGesture != null) {
                    // The start is the move that matched, not the press, so scroll deltas are
                    // measured from this point.
                    activeGesture!!.onStart(x, y)
                } else {
                    // No gesture matched, so do not consume event forwarded by the WebView.
                    return false
                }
                return true // Consume event because of the active gesture
            }

            else -> {
                // Other actions, such as extra pointers, are ignored and passed on.
                return false
            }
        }
    }

    /**
     * Gates handleTouch as a whole, independently of which gestures are in gestureList.
     */
    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    fun isEnabled(): Boolean {
        return enabled
    }

    /**
     * The contains checks keep each gesture in the list at most once, however often this is
     * called.
     */
    fun setSeekEnabled(seekEnabled: Boolean) {
        if (seekEnabled) {
            if (!gestureList.contains(seekGesture)) {
                gestureList.add(seekGesture)
            }
        } else {
            if (gestureList.contains(seekGesture)) {
                gestureList.remove(seekGesture)
            }
        }
    }

    fun setBrightnessEnabled(brightnessEnabled: Boolean) {
        if (brightnessEnabled) {
            if (!gestureList.contains(brightnessGesture)) {
                gestureList.add(brightnessGesture)
            }
        } else {
            if (gestureList.contains(brightnessGesture)) {
                gestureList.remove(brightnessGesture)
            }
        }
    }

    fun setVolumeEnabled(volumeEnabled: Boolean) {
        if (volumeEnabled) {
            if (!gestureList.contains(volumeGesture)) {
                gestureList.add(volumeGesture)
            }
        } else {
            if (gestureList.contains(volumeGesture)) {
                gestureList.remove(volumeGesture)
            }
        }
    }

    /** Base gesture that records the press, start and last touch positions. */
    private abstract class BaseGesture : TouchGesture {

        private var startX: Float = 0.toFloat()
        private var startY: Float = 0.toFloat()
        private var lastX: Float = 0.toFloat()
        private var lastY: Float = 0.toFloat()
        /**
         * Set on every press and reset to 0 on release; subclasses read it to measure travel from
         * the press.
         */
        var pressX: Float = 0.toFloat()
           private set
        var pressY: Float = 0.toFloat()
            private set

        override fun onPress(x: Float, y: Float) {
            pressX = x
            pressY = y
        }

        /**
         * Final, so every subclass gets deltas from the previous event; the last position is
         * updated after onScroll sees the deltas.
         */
        final override fun onMove(x: Float, y: Float) {
            onScroll(x, y, x - lastX, y - lastY)
            lastX = x
            lastY = y
        }

        /**
         * Setting the last position to the start makes the first delta relative to the start
         * point.
         */
        override fun onStart(x: Float, y: Float) {
            startX = x
            startY = y
            lastX = startX
            lastY = startY
        }

        override fun onRelease(x: Float, y: Float) {
            pressX = 0f
            pressY = 0f
        }

        abstract fun onScroll(x: Float, y: Float, dx: Float, dy: Float)
    }

    /**
     * A ViewGesture is a BaseGesture that can be bound to a specific View.
     */
    private abstract class ViewGesture(val view: View) : BaseGesture() {
        /**
         * A separate location and rectangle per gesture, refreshed before each use so a moved view
         * is measured where it now is.
         */
        private val location = IntArray(2)
        private val bounds = Rect()

        abstract fun isGestureStart(x: Float, y: Float, bounds: Rect): Boolean

        abstract fun onEnterBounds(x: Float, y: Float, bounds: Rect)

        private fun updateBounds() {
            view.getLocationOnScreen(location)
            bounds.set(
                location[0],
                location[1],
                location[0] + view.width,
                location[1] + view.height
            )
        }

        /**
         * Bounds are refreshed before each test because the view may have moved since the press.
         */
        final override fun matches(x: Float, y: Float): Boolean {
            updateBounds()
            return this.isGestureStart(x, y, bounds)
        }

        /**
         * Records the press, then lets the subclass decide from fresh bounds whether this press
         * can start it.
         */
        final override fun onPress(x: Float, y: Float) {
            super.onPress(x, y)
            updateBounds()
            this.onEnterBounds(x, y, bounds)
        }
    }

    /** TouchGestures track touch events and detect a contextual gesture. */
    private interface TouchGesture {

        fun matches(x: Float, y: Float): Boolean

        fun onPress(x: Float, y: Float)

        fun onMove(x: Float, y: Float)

        fun onStart(x: Float, y: Float)

        fun onRelease(x: Float, y: Float)
    }

    /**
     * TapDetector tells a single tap, reported once a short delay has passed,
     * from a second tap within that delay.
     */
    private abstract class TapDetector(context: Context) {
        /**
         * Both the delay before a single tap is reported and the window in which a second tap
         * counts as a double tap.
         */
        private val singleTapTimeout: Long
        private var downX: Float = 0.toFloat()
        private var downY: Float = 0.toFloat()
        private val touchSlop: Int

        /**
         * Runnable posted for a pending single tap; its flag tells onUp whether a first tap is
         * still waiting.
         */
        private val singleTapTask = object: Runnable {

            private var pending: Boolean = false

            val isPending: Boolean
                get() = pending

            fun schedule() {
                // The task runs on the main thread after the delay, and pending is set so the next
                // release can spot it.
                MainHandlerHolder.getMainHandler().postDelayed(this, singleTapTimeout)
                pending = true
            }

            fun cancelScheduled() {
                // Removing the callback stops the delayed run, and clearing pending lets the next
                // release start a fresh wait.
                MainHandlerHolder.getMainHandler().removeCallbacks(this)
                pending = false
            }

            override fun run() {
                // onSingleTap runs only if the task is still pending; pending is cleared after
                // each run.
                if (pending) {
                    onSingleTap()
                }
                pending = false
            }
        }

        init {
            // config_shortAnimTime is an Android resource in milliseconds, converted to Long for
            // postDelayed.
            this.singleTapTimeout =
                context.resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
            this.touchSlop = ViewConfiguration.get(context).scaledTouchSlop
        }

        abstract fun onDoubleTap()

        abstract fun onSingleTap()

        fun onDown(x: Float, y: Float) {
            downX = x
            downY = y
        }

        fun onUp(x: Float, y: Float) {
            // A release farther than slop from its press on either axis is ignored, leaving any
            // pending tap untouched.
            if (Math.abs(x - downX) > touchSlop || Math.abs(y - downY) > touchSlop) {
                // the finger moved between down and up, so this is not a tap
                return
            }

            // A first release schedules the task. A second release within the delay cancels it and
            // calls onDoubleTap. Otherwise onSingleTap runs once the delay passes.
            if (singleTapTask.isPending) {
                singleTapTask.cancelScheduled()
                onDoubleTap()
            } else {
                singleTapTask.schedule()
            }
        }

        /**
         * Clears a waiting single tap so it is never reported.
         */
        fun cancelSingleTap(x: Float, y: Float) {
            if (singleTapTask.isPending) {
                singleTapTask.cancelScheduled()
            }
        }
    }

    companion object {
        /**
         * Number of steps a full-range brightness drag is split into; it sets the minimum move
         * before a change is reported.
         */
        private const val LUM_STEPS = 256f
    }
}
