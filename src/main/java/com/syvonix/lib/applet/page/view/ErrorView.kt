/*
 * Shows an error layout with a title and one retry button, and forwards retry clicks to an
 * optional callback.
 */
package com.syvonix.lib.applet.page.view

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView

import com.syvonix.uniplugins_mopsdk.R

class ErrorView(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    var callback: ErrorCallback? = null

    init {
        inflate(context, R.layout.fin_applet_error_view, this)
        val btnNext = findViewById<Button>(R.id.btnNext)
        // The callback is read at click time, so it can be set or replaced after construction;
        // with none set, the click is ignored.
        btnNext.setOnClickListener {
            callback?.onRetry()
        }
    }

    fun setTitle(title: String) {
        findViewById<TextView>(R.id.tvTitle).text = title
    }

    interface ErrorCallback {

        fun onRetry()
    }
}
