package com.syvonix.lib.applet.page.view.moremenu

import android.graphics.Bitmap
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.uniplugins_mopsdk.R

/**
 * An icon-and-title cell (fin_applet_item_more_menu). A resource icon wins over an image url; a
 * disabled item is dimmed and ignores taps.
 */
open class MoreMenuViewHolder(
    itemView: View,
    private val onMenuItemClicked: (item: MoreMenuItem) -> Unit
) : RecyclerView.ViewHolder(itemView) {

    private val titleView: TextView = itemView.findViewById(R.id.tv_more_menu_title)
    private val iconView: ImageView? = itemView.findViewById(R.id.iv_more_menu_icon)

    open fun bind(item: MoreMenuItem) {
        titleView.text = item.title
        iconView?.let { bindIcon(it, item) }
        itemView.alpha = if (item.isEnable) 1f else 0.4f
        itemView.setOnClickListener(if (item.isEnable) View.OnClickListener { onMenuItemClicked(item) } else null)
    }

    private fun bindIcon(iconView: ImageView, item: MoreMenuItem) {
        if (item.icon != -1 && item.icon != 0) {
            iconView.setImageResource(item.icon)
        } else if (item.image.isNotEmpty()) {
            iconView.setImageDrawable(null)
            ImageLoader.get(iconView.context).load(item.image, object : BitmapCallback {
                override fun onLoadSuccess(bitmap: Bitmap) {
                    iconView.post { iconView.setImageBitmap(bitmap) }
                }

                override fun onLoadFailure() {
                }
            })
        } else {
            iconView.setImageDrawable(null)
        }
    }
}

/**
 * A plain list row (fin_applet_item_more_menu_normal), used by the MORE_MENU_NORMAL style.
 */
class MoreMenuNormalViewHolder(
    itemView: View,
    onMenuItemClicked: (item: MoreMenuItem) -> Unit
) : MoreMenuViewHolder(itemView, onMenuItemClicked)
