/*
 * Base activity that forwards each lifecycle callback to its own LifecycleRegistry. Each event is
 * sent after the matching super call, so observers see the activity already in that state. It also
 * provides helpers for float-window placement, for the toolbar home button and for the status bar
 * colour.
 */
package com.syvonix.lib.applet.modules.base

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import com.syvonix.lib.applet.lifecycle.Lifecycle
import com.syvonix.lib.applet.lifecycle.LifecycleRegistry
import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.lib.applet.utils.ColorUtils

open class BaseActivity : AppCompatActivity() {

    val lifecycleRegistry: LifecycleRegistry = LifecycleRegistry()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    override fun onStart() {
        super.onStart()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    override fun onResume() {
        super.onResume()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override fun onPause() {
        super.onPause()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    }

    override fun onStop() {
        super.onStop()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
    }

    override fun onDestroy() {
        super.onDestroy()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    }

    /**
     * Does nothing unless the app config's float-window mode is true. The root must have
     * MarginLayoutParams, or the cast throws. The params are changed in place, so the new position
     * and size show up at the next layout pass.
     */
    fun configFloatWindow(root: ViewGroup) {
        val floatWindowConfig =
            FinAppDataSource.finAppConfig.uiConfig?.floatWindowConfig
        if (floatWindowConfig?.floatMode == true) {
            // Only a missing background is replaced with white; a background that is already set
            // stays.
            if (root.background == null) {
                root.setBackgroundColor(Color.WHITE)
            }

            val lp = root.layoutParams as ViewGroup.MarginLayoutParams
            lp.marginStart = floatWindowConfig.x
            lp.topMargin = floatWindowConfig.y
            lp.width = floatWindowConfig.width
            lp.height = floatWindowConfig.height
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // The home (up) button behaves the same as pressing back.
        return if (item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    /**
     * Below API 21 nothing changes. From API 23 on, a light colour selects dark status bar icons.
     * Assigning systemUiVisibility replaces every flag set before, not only the light-status-bar
     * flag.
     */
    protected fun configStatusBar(statusBarColor: Int) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 只能设置状态栏字体颜色和背景色
            val window = window
            // 状态栏颜色
            window.statusBarColor = statusBarColor

            /* 状态栏字体颜色 */
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ColorUtils.isLightColor(statusBarColor)) {
                    window.decorView.systemUiVisibility =
                        View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                } else {
                    window.decorView.systemUiVisibility =
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                }
            }
        }
    }
}
