/*
 * Abstract FrameLayout for loading pages. Subclasses supply two layout ids and the text callbacks.
 * The base inflates both layouts during construction and stacks them at full size, with the
 * failure layout hidden. These initializers run before subclass fields are set, so the layout-id
 * getters must not depend on subclass state.
 */
package com.syvonix.lib.applet.modules.appletloadinglayout

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout

abstract class IFinAppletLoadingPage(context: Context) : FrameLayout(context, null, 0) {

    abstract val loadingLayoutRes: Int

    abstract val failureLayoutRes: Int

    abstract fun onUpdate(appTitle: String, appAvatarUrl: String)

    abstract fun onLoadingFailure(msg: String)

    /**
     * Subclasses that do not override this ignore the two-argument failure call.
     */
    open fun onLoadingFailure(title: String, msg: String) {}

    val loadingLayout: View = LayoutInflater.from(context).inflate(loadingLayoutRes, null)

    /**
     * Added after the loading layout, so when made visible it sits on top of it.
     */
    val failureLayout: View = LayoutInflater.from(context).inflate(failureLayoutRes, null).apply {
        visibility = View.GONE
    }

    init {
        addView(loadingLayout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(failureLayout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

}
