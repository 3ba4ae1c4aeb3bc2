/*
 * A ScrollView that acts as a Cover. It hosts child covers inside a lazily created FrameLayout and
 * passes its touch events to a ScrollCoverCallback. Every dispatched event goes to
 * onCoverViewTouch and every move goes to onCoverViewScrollEvent. A press that is released without
 * moving more than 10 pixels from its down point is reported through onTouch, along with the
 * stored down event. The callback is assigned only by the secondary constructor.
 */
package com.syvonix.lib.applet.cover

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ScrollView
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams
import kotlin.math.abs

class CoverScrollView(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ScrollView(context, attrs, defStyleAttr), Cover<CoverAdapter> {

    override lateinit var callback: ScrollCoverCallback
    /**
     * Set to true on DOWN and cleared by a larger move or by CANCEL. UP reports a tap only while
     * it is still true.
     */
    private var tracking: Boolean = false
    /**
     * A private copy of the last DOWN event. The previous copy is recycled before a new one is
     * obtained.
     */
    private var downEvent: MotionEvent? = null


    override val coverAdapter: CoverAdapter = CoverAdapter(context, this, this)
    override var parentCover: Cover<out CoverView>? = null

    override val contentView: FrameLayout
        get() {
            return contentViewLazy.value
        }

    private val contentViewLazy: Lazy<FrameLayout> = lazy {
        FrameLayout(context)
    }

    override lateinit var coverParams: CoverParams

    constructor(
        context: Context,
        parent: FrameLayout,
        coverParams: CoverParams,
        callback: ScrollCoverCallback
    ) : this(context) {
        this.callback = callback
        // The parent is recorded as parentCover only when that FrameLayout also implements Cover.
        // The cast is unchecked.
        if (parent is Cover<*>) {
            parentCover = parent as Cover<CoverView>
        }
        // -1 is MATCH_PARENT, so the content view fills the scroll view before any child cover is
        // added to it.
        addView(contentView, -1, -1)
        coverAdapter.addCover(parent, coverParams)
    }

    override fun addCover(cover: Cover<out CoverView>) {
        if (cover is View) {
            // -2 is WRAP_CONTENT. A cover that is not a View is ignored.
            contentView.addView(cover, -2, -2)
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (ev != null) {
            callback.onCoverViewTouch(this, ev)
        }
        // The callback sees each non-null event before normal dispatch, which still runs in every
        // case.
        return super.dispatchTouchEvent(ev)
    }

    override fun applyCoverParams(coverParams: CoverParams) {
        coverAdapter.applyCoverParams(coverParams)
    }

    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        when (ev?.action) {
            MotionEvent.ACTION_DOWN -> {
                tracking = true
                // A copy of the event is stored; its x and y are read again on MOVE and
                // passed on UP.
                downEvent?.recycle()
                downEvent = MotionEvent.obtain(ev!!)
            }
            MotionEvent.ACTION_MOVE -> {
                callback.onCoverViewScrollEvent(this, ev!!)

                // Moving more than 10px away from the down position ends the tap
                downEvent?.apply {
                    // For example, a down at (100, 200) followed by a move to (105, 208) stays
                    // within 10 on both axes, so the press remains a tap. A move to (115, 200)
                    // ends it.
                    if (abs(ev.x - x) > 10 || abs(ev.y - y) > 10) {
                        tracking = false
                    }
                } ?: run {
                    // A MOVE with no stored down copy cannot be measured, so it also ends the tap.
                    tracking = false
                }
            }
            MotionEvent.ACTION_UP -> {
                if (tracking) {
                    downEvent?.apply {
                        callback.onTouch(this@CoverScrollView, this)
                    }
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                tracking = false
            }
        }
        // The ScrollView's own scrolling runs for every action, whatever the branch above did.
        return super.onTouchEvent(ev)
    }

    interface ScrollCoverCallback : Cover.CoverCallback {
        fun onCoverViewTouch(cover: Cover<out CoverView>, ev: MotionEvent)
        fun onCoverViewScrollEvent(cover: Cover<out CoverView>, ev: MotionEvent)
    }
}
