/*
 * A seek bar with two text labels, one for total duration and one for current position, both
 * formatted from millisecond values. setMax sets the range and the total label. setProgress keeps
 * the bar and the position label in step.
 */
package com.syvonix.lib.applet.modules.media

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.TextView
import com.syvonix.uniplugins_mopsdk.R
import kotlin.math.min

class VideoSeekBar @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) :
    FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Must run before the findViewById properties below, since initializers run in declaration
     * order and the views exist only after inflation.
     */
    init {
        LayoutInflater.from(context)
            .inflate(R.layout.fin_applet_video_player_seek_bar, this)
    }

    private val seekBar = findViewById<SeekBar>(R.id.seekBar)
    private val tvMax = findViewById<TextView>(R.id.tvMax)
    private val tvProgress = findViewById<TextView>(R.id.tvProgress)

    fun setMax(max: Int) {
        seekBar.max = max
        tvMax.text = formatDuration(max.toLong())
    }

    fun setOnSeekBarChangeListener(listener: SeekBar.OnSeekBarChangeListener) {
        seekBar.setOnSeekBarChangeListener(listener)
    }

    fun setProgress(progress: Int) {
        // Progress above max is clamped to max, so the label never shows more than the total;
        // negative values are not clamped.
        val progressInRange = min(progress, seekBar.max)
        seekBar.progress = progressInRange
        tvProgress.text = formatDuration(progressInRange.toLong())
    }

    companion object {
        /**
         * Shows mm:ss under one hour and hh:mm:ss from one hour on. For example, 65_000 gives
         * "01:05" and 3_723_000 gives "01:02:03".
         */
        private fun formatDuration(duration: Long): String {
            val seconds = duration / 1000
            return if (duration < 3_600_000) {
                String.format("%02d:%02d", seconds / 60, seconds % 60)
            } else {
                String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
            }
        }
    }
}
