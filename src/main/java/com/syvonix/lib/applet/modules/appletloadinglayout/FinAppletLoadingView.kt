/*
 * Custom view that draws a rounded-square outline with a dot bitmap travelling around it, turned
 * to face the direction of travel. init builds the Path once from a fixed 84dp box, measures its
 * length, and sets up a ValueAnimator that repeats forever. The animator is started on attach and
 * cancelled on detach. Each frame it writes a progress value from 0 to 1 through setProgress and
 * invalidates, and onDraw turns progress times pathLength into a position and a tangent. The
 * geometry always uses the fixed 84dp size, so a view laid out larger or smaller still draws the
 * 84dp outline.
 */
package com.syvonix.lib.applet.modules.appletloadinglayout

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.View
import com.syvonix.lib.applet.util.extension.DensityUtil
import com.syvonix.uniplugins_mopsdk.R
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.min

class FinAppletLoadingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val paint: Paint
    /**
     * Inside this class, width and height mean the fixed 84dp preferred size used by measuring and
     * by the path, not the laid-out size.
     */
    private val width: Int
    private val height: Int
    private val path: Path
    private val pathMeasure: PathMeasure
    private val pathLength: Float
    /**
     * Fraction of one lap, from 0 to 1, written by the animator. The setter only stores the value,
     * and the animator listener triggers the redraw.
     */
    private var progress: Float = 0f
        set(value) {
            field = value
        }
    /**
     * getPosTan refills these buffers on every draw, so onDraw allocates nothing.
     */
    private val position: FloatArray
    private val tangent: FloatArray
    private val dotBitmap: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.fin_applet_ic_applet_loading_dot)
    private val animator: ValueAnimator

    /**
     * EXACTLY takes the spec size, AT_MOST takes the smaller of 84dp and the spec, and UNSPECIFIED
     * keeps 84dp. For example, AT_MOST with 60dp gives 60dp.
     */
    private fun measureHeight(heightMeasureSpec: Int): Int {
        var result = height
        val specMode = MeasureSpec.getMode(heightMeasureSpec)
        val specSize = MeasureSpec.getSize(heightMeasureSpec)

        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize
        } else {
            if (specMode == MeasureSpec.AT_MOST) {
                result = min(result, specSize)
            }
        }
        return result
    }

    private fun measureWidth(widthMeasureSpec: Int): Int {
        var result = width
        val specMode = MeasureSpec.getMode(widthMeasureSpec)
        val specSize = MeasureSpec.getSize(widthMeasureSpec)

        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize
        } else {
            if (specMode == MeasureSpec.AT_MOST) {
                result = min(result, specSize)
            }
        }

        return result
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // save and restore keep the rotation from carrying over to later drawing. Translating by
        // (0, 0) has no effect.
        canvas.save()
        canvas.translate(0f, 0f)

        canvas.drawPath(path, paint)
        // At progress 0.25 the dot sits a quarter of the way around, counted from the start point
        // (left + arrow, top).
        pathMeasure.getPosTan(progress * pathLength, position, tangent)

        // atan2 gives the tangent angle in radians, which is turned into degrees and applied about
        // the dot's centre. On the top edge the tangent (1, 0) gives 0°, and going down the right
        // edge (0, 1) gives 90°.
        canvas.rotate(atan2(tangent[1], tangent[0]) * 180f / PI.toFloat(), position[0], position[1])

        // Shifting by half the bitmap size centres it on the path point. The halves use integer
        // division.
        val left = position[0] - dotBitmap.width / 2
        val top = position[1] - dotBitmap.height / 2
        canvas.drawBitmap(dotBitmap, left, top, paint)

        canvas.restore()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // cancel leaves isStarted false, so attaching again restarts the loop from progress 0.
        if (!animator.isStarted) animator.start()
    }

    override fun onDetachedFromWindow() {
        // Cancelling stops the update callbacks, so a detached view is no longer invalidated every
        // frame.
        animator.cancel()
        super.onDetachedFromWindow()
    }

    companion object {
        @JvmStatic
        fun setProgress(obj: FinAppletLoadingView, value: Float) {
            obj.progress = value
        }
    }

    init {
        // Insetting the path by half the 1dp stroke keeps the stroke's outer edge inside the 10dp
        // padding.
        val px = DensityUtil.dpToPx(context, 1f).toFloat()
        val halfPx = px / 2
        val arrow = DensityUtil.dpToPx(context, 7f).toFloat()

        this.paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = px
            color = ContextCompat.getColor(getContext(), R.color.color_ebeced)
        }

        this.width = DensityUtil.dpToPx(context, 84f)
        this.height = DensityUtil.dpToPx(context, 84f)

        val paddingStart = DensityUtil.dpToPx(context, 10f)
        val paddingTop = DensityUtil.dpToPx(context, 10f)

        // At density 1 this gives left = top = 10.5 and right = bottom = 73.5. The straight edges
        // run between 17.5 and 66.5, joined by quadratic corners 7px long.
        path = Path().also {
            val left = paddingStart + 0 + halfPx
            val top = paddingTop + 0 + halfPx
            val right = width - paddingStart - halfPx
            val bottom = height - paddingTop - halfPx

            // start
            it.moveTo(left + arrow, top)
            // top - line
            it.lineTo(right - arrow, top)
            // top-right
            it.quadTo((width - paddingStart).toFloat(), (0 + paddingTop).toFloat(), right, top + arrow)
            // right - line
            it.lineTo(right, bottom - arrow)
            // bottom-right
            it.quadTo(right, bottom, right - arrow, bottom)
            // bottom - line
            it.lineTo(left + arrow, bottom)
            // bottom-left
            it.quadTo(left, bottom, left, bottom - arrow)
            // left - line
            it.lineTo(left, top + arrow)
            // top-left
            it.quadTo(left, top, left + arrow, top)
        }

        pathMeasure = PathMeasure().apply {
            // The outline ends at its start point (left + arrow, top), so progress 1 lands where
            // progress 0 began and each repeat joins up smoothly.
            setPath(path, false)
        }
        pathLength = pathMeasure.length

        // Started when the view is attached to a window; each frame sets progress and invalidates.
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            addUpdateListener { setProgress(this@FinAppletLoadingView, it.animatedValue as Float);invalidate() }
            // One lap takes 1200 ms.
            duration = 1200
            repeatCount = ValueAnimator.INFINITE
        }

        position = FloatArray(2)
        tangent = FloatArray(2)
    }
}
