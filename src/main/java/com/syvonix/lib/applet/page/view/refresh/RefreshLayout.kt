/*
 * Moves every child down by one shared offset as the user pulls down, with the header view
 * translated to sit just above the rest. onInterceptTouchEvent claims a downward drag past the
 * touch slop only when the layout is enabled, not refreshing, has a header, and the target cannot
 * scroll up. onTouchEvent then tracks the pull at half speed. On release it either settles at the
 * header's height and refreshes, or springs back to zero. startRefresh and finishRefresh drive the
 * same animation from code, and applyOffset is the only place the offset changes and is reported
 * to the header through onScroll.
 */
package com.syvonix.lib.applet.page.view.refresh

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * Pull-down refresh: while enabled and the target cannot scroll up, pulling down moves the
 * content and reveals the header; released past the header's height it refreshes until
 * finishRefresh.
 */
class RefreshLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /** The view whose scroll position decides whether a pull may start. */
    var target: View? = null

    /**
     * Invoked when a finished pull starts a refresh, or by startRefresh(true); finishRefresh never
     * invokes it.
     */
    var onRefreshListener: (() -> Unit)? = null

    private var header: RefreshHeader? = null

    /**
     * While true, touches are not intercepted and startRefresh returns at once; only finishRefresh
     * clears it.
     */
    private var refreshing = false

    /**
     * Current downward translation of the content in pixels.
     */
    private var offset = 0

    private var lastY = 0f

    /**
     * Where the gesture began, used only for the slop check; lastY holds the previous event's y so
     * each move adds just its own delta.
     */
    private var downY = 0f

    private var dragging = false

    /**
     * Only one settle animation runs, because animateTo cancels the previous one first.
     */
    private var animator: ValueAnimator? = null

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop

    fun getHeader(): RefreshHeader? = header

    fun setHeader(header: RefreshHeader) {
        (this.header as? View)?.let { removeView(it) }
        this.header = header
        if (header is View) {
            // Index 0 makes the header draw first, so the content is drawn over it.
            addView(header, 0, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        applyOffset(offset)
    }

    fun isRefreshing() = refreshing

    /**
     * Shows the refreshing header; notify also tells the listener, as a finished pull does.
     */
    fun startRefresh(notify: Boolean) {
        val header = header ?: return
        if (refreshing) {
            return
        }
        refreshing = true
        header.onPrepare(this)
        // The animation only starts here; onRefresh follows immediately, before the header has
        // finished opening.
        animateTo(header.getViewHeight(), header.getReboundDuration())
        header.onRefresh(this)
        if (notify) {
            onRefreshListener?.invoke()
        }
    }

    fun finishRefresh() {
        val header = header ?: return
        if (!refreshing) {
            return
        }
        refreshing = false
        header.onComplete(this, true)
        // Unlike a start, finishing never notifies onRefreshListener.
        animateTo(0, header.getCloseDuration())
        header.onReset(this)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        applyOffset(offset)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // With no target set, the comparison is false, so a pull may start anywhere.
        if (!isEnabled || refreshing || header == null || target?.canScrollVertically(-1) == true) {
            return false
        }
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downY = ev.y
                lastY = ev.y
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                // Only a downward move past the slop starts a drag. For example, with slop 8 and a
                // down at y=100, a move to 109 starts it, and lastY becomes 109 so the first delta
                // is measured from there.
                if (ev.y - downY > touchSlop) {
                    dragging = true
                    lastY = ev.y
                    header?.onPrepare(this)
                }
            }
        }
        // Once this returns true, the rest of the gesture goes to onTouchEvent.
        return dragging
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val header = header ?: return false
        if (!dragging) {
            return false
        }
        when (event.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                // The content moves half as far as the finger, up to the header's drag limit.
                val moved = offset + ((event.y - lastY) / 2).toInt()
                lastY = event.y
                // For example, offset 40 and a 30 px finger move give 55. The clamp keeps the
                // result within 0 to max(maxDrag, header height), so pushing back up never goes
                // negative.
                applyOffset(moved.coerceIn(0, Math.max(header.getMaxDragHeight(), header.getViewHeight())))
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                dragging = false
                val height = header.getViewHeight()
                // A zero header height never refreshes. With a height of 120, the offset must be
                // at least 120 at release.
                if (height > 0 && offset >= height) {
                    refreshing = true
                    animateTo(height, header.getReboundDuration())
                    header.onRefresh(this)
                    onRefreshListener?.invoke()
                } else {
                    animateTo(0, header.getReboundDuration())
                    header.onReset(this)
                }
            }
        }
        return true
    }

    private fun animateTo(to: Int, duration: Long) {
        animator?.cancel()
        // A zero or negative duration jumps straight to the target.
        if (duration <= 0) {
            applyOffset(to, true)
            return
        }
        // Starting from the current offset lets an interrupted animation continue from where it
        // stopped.
        animator = ValueAnimator.ofInt(offset, to).apply {
            this.duration = duration
            addUpdateListener { applyOffset(it.animatedValue as Int, true) }
            start()
        }
    }

    /**
     * The header sits just above the content; both follow the offset.
     */
    private fun applyOffset(value: Int, settling: Boolean = false) {
        offset = value
        val headerView = header as? View
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child === headerView) {
                // For example, offset 50 with header height 120 places the header at -70, so its
                // bottom 50 px show.
                child.translationY = (value - child.height).toFloat()
            } else {
                child.translationY = value.toFloat()
            }
        }
        val header = header ?: return
        val height = header.getViewHeight()
        // Progress is offset over height, so 60/120 gives 0.5, and it exceeds 1 when pulled past.
        // A zero height reports 0, and settling is true only for offsets set by animateTo.
        header.onScroll(this, value, if (height > 0) value.toFloat() / height else 0f, settling)
    }
}
