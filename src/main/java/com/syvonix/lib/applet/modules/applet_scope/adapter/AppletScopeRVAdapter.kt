/*
 * Shows one switch row per scope bean in list and keeps each bean's enable flag in step with its
 * switch. A toggle writes the new state into the bean at the bound position and then passes that
 * bean to callback. The list itself therefore holds the current choices.
 */
package com.syvonix.lib.applet.modules.applet_scope.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.callback.AppletScopeCheckCallback
import com.syvonix.uniplugins_mopsdk.R

class AppletScopeRVAdapter(
    val list: MutableList<AppletScopeBean>,
    val callback: AppletScopeCheckCallback
) :
    RecyclerView.Adapter<AppletScopeViewHolder>() {

    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(holder: AppletScopeViewHolder, position: Int) {
        holder.tvDesc.text = list[position].name
        // The recycled row's old listener goes first, so setting the state cannot write into the
        // scope the row showed before.
        holder.scopeSwitch.setOnCheckedChangeListener(null)
        holder.scopeSwitch.isChecked = list[position].enable
        // The listener captures position at bind time and reads list[position] again on each
        // toggle, so it changes whichever bean sits at that index in the list.
        holder.scopeSwitch.setOnCheckedChangeListener { _, checked ->
            list[position].enable = checked
            callback.onCheckChanged(list[position])
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppletScopeViewHolder {
        return AppletScopeViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.fin_applet_item_applet_scope, parent, false)
        )
    }
}
