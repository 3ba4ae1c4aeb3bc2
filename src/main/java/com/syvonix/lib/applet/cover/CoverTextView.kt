/*
 * Shows a cover as a FrameLayout whose first child is a full-size TextView styled from the label
 * part of CoverParams, with child covers stacked above it. The second constructor sets the
 * callback and text view, then hands attachment to the CoverAdapter. Later updates go through the
 * adapter first and then to the label, and only a finished tap reaches the callback.
 */
package com.syvonix.lib.applet.cover

import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams
import com.syvonix.lib.applet.utils.ColorUtils

/**
 * cover-view: a box that shows its label's text and can hold other covers.
 */
class CoverTextView(context: Context) : FrameLayout(context), Cover<CoverAdapter> {

    override lateinit var callback: Cover.CoverCallback

    override val coverAdapter: CoverAdapter = CoverAdapter(context, this, this)

    override var parentCover: Cover<out CoverView>? = null

    override val contentView: FrameLayout
        get() = this

    override lateinit var coverParams: CoverParams

    private val textView = TextView(context)

    private val tapTracker = CoverTapTracker()

    constructor(
        context: Context,
        parent: FrameLayout,
        coverParams: CoverParams,
        callback: Cover.CoverCallback
    ) : this(context) {
        this.callback = callback
        // Added before any child cover, so the text stays at index 0 and is drawn beneath covers
        // added later.
        addView(textView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        coverAdapter.addCover(parent, coverParams)
    }

    override fun addCover(cover: Cover<out CoverView>) {
        if (cover is View) {
            // -2 is WRAP_CONTENT for width and height; a cover that is not a View is ignored.
            addView(cover, -2, -2)
        }
    }

    override fun applyCoverParams(coverParams: CoverParams) {
        coverAdapter.applyCoverParams(coverParams)
        // Without a label only the adapter's changes apply; each absent label field keeps the text
        // view's earlier value.
        val label = coverParams.label ?: return
        label.content?.let { textView.text = it }
        label.color?.let { textView.setTextColor(ColorUtils.parseColor(it)) }
        label.fontSize?.let { textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, it) }
        label.letterSpacing?.let { spacing ->
            // letterSpacing comes in px; TextView wants ems.
            val size = label.fontSize ?: 16f
            textView.letterSpacing = spacing / size
        }
        label.fontWeight?.let { textView.setTypeface(null, if (it == "bold") Typeface.BOLD else Typeface.NORMAL) }
        label.lineHeight?.let { lineHeight ->
            val size = textView.paint.fontMetricsInt.let { it.descent - it.ascent }
            val height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, lineHeight.toFloat(), resources.displayMetrics)
            textView.setLineSpacing(height - size, 1f)
        }
        label.textAlign?.let {
            textView.gravity = when (it) {
                "center" -> Gravity.CENTER_HORIZONTAL
                "right" -> Gravity.END
                else -> Gravity.START
            } or Gravity.CENTER_VERTICAL
        }
        // Runs for every label, so a label without whiteSpace or lineBreak leaves multi-line text
        // with no ellipsis.
        val singleLine = label.whiteSpace == "nowrap"
        textView.setSingleLine(singleLine)
        textView.ellipsize = if (singleLine || label.lineBreak == "ellipsis") TextUtils.TruncateAt.END else null
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (tapTracker.onTouchEvent(event)) {
            callback.onTouch(this, event)
        }
        // Returning true for a clickable cover keeps the rest of the gesture coming here, so the
        // tracker sees the release.
        return coverParams.clickable == true || super.onTouchEvent(event)
    }
}
