package com.syvonix.lib.applet.cover

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams
import com.syvonix.lib.applet.util.extension.DensityUtil
import com.syvonix.lib.applet.utils.ColorUtils

/**
 * Does a cover's view work for it. Positions and sizes are in dp from the parent's top-left
 * corner; the view is tagged with its viewId so lookups by id find it.
 */
class CoverAdapter(
    private val context: Context,
    private val view: View,
    private val cover: Cover<out CoverView>
) : CoverView {

    /**
     * A parent that is itself a cover nests the new cover in its content view; any other parent
     * (the page's cover layouts, an accessory window) takes it directly.
     */
    override fun addCover(parent: FrameLayout, coverParams: CoverParams) {
        // Stored first, so the cover already has its params while it is being added.
        cover.coverParams = coverParams
        view.tag = coverParams.viewId
        if (parent is Cover<*>) {
            cover.parentCover = parent
            // No layout params are given here; applyCoverParams below sets them.
            parent.addCover(cover)
        } else {
            // Wraps content until a position gives a size.
            parent.addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        // Through the cover, which applies its own parts (label, image) as well.
        cover.applyCoverParams(coverParams)
    }

    override fun applyCoverParams(coverParams: CoverParams) {
        // Existing FrameLayout params are reused, so fields absent from these params keep earlier
        // values. Any other params type is replaced with fresh wrap-content ones.
        val layoutParams = view.layoutParams as? FrameLayout.LayoutParams
            ?: FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        coverParams.position?.let { position ->
            position.left?.let { layoutParams.leftMargin = px(it) }
            position.top?.let { layoutParams.topMargin = px(it) }
            position.width?.let { layoutParams.width = px(it) }
            position.height?.let { layoutParams.height = px(it) }
        }
        view.layoutParams = layoutParams

        coverParams.style?.let { style ->
            val background = GradientDrawable()
            // No background color means transparent (0).
            background.setColor(style.bgColor?.let { ColorUtils.parseColor(it) } ?: 0)
            style.borderRadius?.let { background.cornerRadius = px(it).toFloat() }
            style.borderWidth?.let { width ->
                background.setStroke(px(width), style.borderColor?.let { ColorUtils.parseColor(it) } ?: 0)
            }
            view.background = background
            style.opacity?.let { view.alpha = it }
            style.rotate?.let { view.rotation = it }
            style.scaleX?.let { view.scaleX = it }
            style.scaleY?.let { view.scaleY = it }
            style.padding?.let { padding ->
                // CSS order: top, right, bottom, left.
                if (padding.size >= 4) {
                    // [1, 2, 3, 4] gives left 4, top 1, right 2, bottom 3 dp. Fewer than four
                    // values leave the padding unchanged.
                    view.setPadding(px(padding[3].toFloat()), px(padding[0].toFloat()), px(padding[1].toFloat()), px(padding[2].toFloat()))
                }
            }
            // A scroll cover's content can be larger than the cover itself.
            style.contentSize?.let { size ->
                val content = cover.contentView
                // Skipped when the content view is the cover's own view, so the cover's size set
                // above is not overwritten.
                if (content !== view) {
                    val contentParams = content.layoutParams ?: ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    size.width?.let { contentParams.width = px(it) }
                    size.height?.let { contentParams.height = px(it) }
                    content.layoutParams = contentParams
                }
            }
        }
        (coverParams.zIndex ?: coverParams.style?.zIndex)?.let { view.translationZ = it.toFloat() }
        coverParams.clickable?.let { view.isClickable = it }
    }

    /**
     * Every position, size, radius and padding value is taken as dp.
     */
    private fun px(dp: Float): Int = DensityUtil.dp2px(context, dp)
}
