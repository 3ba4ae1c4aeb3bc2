/*
 * A FrameLayout whose visibility follows its children. It becomes VISIBLE when any non-null child
 * is added and GONE when a removal leaves it with no children. Its own hierarchy-change listener
 * drives this, so setting another listener replaces the behaviour.
 */
package com.syvonix.lib.applet.keyboardaccessory

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

internal class AccessoryLayout(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    init {
        setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View?, child: View?) {
                showForChild(child)
            }

            override fun onChildViewRemoved(parent: View?, child: View?) {
                hideIfEmpty()
            }
        })
    }

    private fun showForChild(view: View?) {
        if (view == null) {
            return
        }
        this.visibility = View.VISIBLE
    }


    private fun hideIfEmpty() {
        // A removal that still leaves other children keeps the layout visible.
        if (childCount < 1) {
            this.visibility = View.GONE
        }
    }

}
