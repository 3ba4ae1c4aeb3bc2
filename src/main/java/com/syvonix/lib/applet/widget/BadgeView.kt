/*
 * Text view used as a badge: blank text hides it, and any other text shows at most three
 * characters, with its shape chosen by the text length.
 */
package com.syvonix.lib.applet.widget

import android.content.Context
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import com.syvonix.lib.applet.util.extension.DensityUtil
import com.syvonix.uniplugins_mopsdk.R

class BadgeView : AppCompatTextView {

    constructor(context: Context): super(context)

    constructor(context: Context, attrs: AttributeSet): super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int): super(context, attrs, defStyleAttr)

    /**
     * One character gives a fixed 18dp-wide oval, while two or three give a wrap-content
     * rectangle. Longer text shows "..." in the rectangle, because the length is taken from the
     * original text: "12345" has length 5, so it shows "..." with the rectangle.
     */
    fun setText(text: String?) {
        if (text.isNullOrBlank()) {
            visibility = View.GONE
        } else {
            visibility = View.VISIBLE

            val badgeResId: Int
            val length = text.length
            super.setText(if (length > 3) "..." else text)

            val params = layoutParams ?: ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            if (length < 2) {
                // Uses default wrap-content params when the view is not yet attached to a
                // parent.
                params.width = DensityUtil.dp2px(context, 18f)
                badgeResId = R.drawable.fin_applet_shape_badge_oval
            } else {
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT
                badgeResId = R.drawable.fin_applet_shape_badge_rectangle
            }
            // Assigning the params back and then requesting layout applies the new width and
            // background on the next layout pass.
            layoutParams = params
            setBackgroundResource(badgeResId)
            requestLayout()
        }
    }
}
