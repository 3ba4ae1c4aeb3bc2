/*
 * Lists more-menu items in a RecyclerView. The row layout and holder type come from a layout
 * resource, and each clicked item is passed back through the constructor callback.
 */
package com.syvonix.lib.applet.page.view.moremenu

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import com.syvonix.uniplugins_mopsdk.R

class MoreMenuAdapter(
        private val context: Context,
        private val onMenuItemClicked: (item: MoreMenuItem) -> Unit) : RecyclerView.Adapter<MoreMenuViewHolder>() {

    private val menus: MutableList<MoreMenuItem> by lazy {
        mutableListOf<MoreMenuItem>()
    }

    /**
     * Set this before holders are created, because holders that already exist keep the layout they
     * were inflated with.
     */
    private var layoutRes: Int = R.layout.fin_applet_item_more_menu

    fun setLayoutRes(layoutRes: Int) {
        this.layoutRes = layoutRes
    }

    override fun getItemCount(): Int {
        return menus.size
    }

    override fun onBindViewHolder(holder: MoreMenuViewHolder, position: Int) {
        holder.bind(menus[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MoreMenuViewHolder {
        // Only the normal layout gets MoreMenuNormalViewHolder; the default layout and any other
        // resource are bound with MoreMenuViewHolder.
        val holder = when (layoutRes) {
            R.layout.fin_applet_item_more_menu -> {
                val view = LayoutInflater.from(context).inflate(layoutRes, null)
                MoreMenuViewHolder(view, onMenuItemClicked)
            }
            R.layout.fin_applet_item_more_menu_normal -> {
                val view = LayoutInflater.from(context).inflate(layoutRes, null)
                MoreMenuNormalViewHolder(view, onMenuItemClicked)
            }
            else -> {
                val view = LayoutInflater.from(context).inflate(layoutRes, null)
                MoreMenuViewHolder(view, onMenuItemClicked)
            }
        }
        return holder
    }

    /**
     * Copies the items into the adapter's own list, so later changes to the caller's list are not
     * seen, then redraws every row.
     */
    fun replaceMenus(menus: List<MoreMenuItem>) {
        this.menus.clear()
        this.menus.addAll(menus)
        notifyDataSetChanged()
    }
}
