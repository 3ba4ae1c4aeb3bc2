/*
 * The view starts hidden. A caller calls show with the icon and the step count, then setProgress
 * as the value changes, then hide. show sets the bar's max, so it comes before setProgress, and
 * ProgressBar clamps values beyond that range.
 */
package com.syvonix.lib.applet.media.video

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar

/**
 * The brightness and volume indicator: an icon over a bar of max steps, shown while a gesture
 * changes the value.
 */
class IndicatorView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val iconView = ImageView(context)
    /**
     * The horizontal style attribute makes this a bar instead of a spinning circle.
     */
    private val progressBar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal)

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        addView(iconView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(progressBar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        // Being GONE, the view takes no space in the layout until show.
        visibility = View.GONE
    }

    fun show(iconRes: Int, max: Int) {
        iconView.setImageResource(iconRes)
        progressBar.max = max
        visibility = View.VISIBLE
    }

    fun setProgress(progress: Int) {
        progressBar.progress = progress
    }

    fun hide() {
        visibility = View.GONE
    }
}
