/*
 * Frame layout that sizes itself exactly to its largest child plus that child's margins and its
 * own padding, whatever bounds the parent's measure specs set.
 */
package com.syvonix.lib.applet.widget

import android.content.Context
import android.widget.FrameLayout
import com.syvonix.lib.applet.client.FinAppTrace
import kotlin.math.max

open class FrameContainer(context: Context): FrameLayout(context) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        FinAppTrace.d(TAG, "child count=$childCount")
        var maxWidth = 0
        var maxHeight = 0
        (0 until childCount).forEach { index ->
            getChildAt(index).apply {
                // Each child must carry FrameLayout.LayoutParams, or this cast throws
                // ClassCastException.
                val lp = layoutParams as LayoutParams
                this@FrameContainer.measureChildWithMargins(this,
                    widthMeasureSpec, 0, heightMeasureSpec, 0)

                // Width and height are maxed separately: with no margins or padding, a 100×20
                // child and a 30×80 child give 100×80.
                maxWidth = max(maxWidth, lp.leftMargin + measuredWidth + lp.rightMargin +
                        this@FrameContainer.paddingLeft + this@FrameContainer.paddingRight)
                maxHeight = max(maxHeight, lp.topMargin + measuredHeight + lp.bottomMargin +
                        this@FrameContainer.paddingTop + this@FrameContainer.paddingBottom)
            }
        }

        // With no children both sizes stay 0, so the container measures 0×0.
        setMeasuredDimension(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY))
    }

    companion object {
        private const val TAG = "FrameContainer"
    }
}
