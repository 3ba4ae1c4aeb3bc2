/*
 * Bottom-sheet dialog that asks the user whether to grant one scope, showing the applet's avatar,
 * its name in the title and the scope's description. Construction sets the content view and turns
 * off cancelling, so the back key and touches outside do not close it. onCreate fills the views
 * and wires the two buttons, and onStart sizes and positions the window. Each button reports its
 * choice to requestCallback, if one is set, and then cancels the dialog.
 */
package com.syvonix.lib.applet.modules.applet_scope.ui

import android.app.Dialog
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
import android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
import android.view.View.SYSTEM_UI_FLAG_IMMERSIVE
import android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
import android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
import android.view.WindowManager
import android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN
import android.widget.FrameLayout
import android.widget.TextView
import com.makeramen.roundedimageview.RoundedImageView
import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.callback.AppletScopeRequestCallback
import com.syvonix.lib.applet.util.extension.ActivityTransitions
import com.syvonix.uniplugins_mopsdk.R

/**
 * Function: 权限选择弹窗
 */
class AppletScopeDialog(
        context: Context,
        val scopeBean: AppletScopeBean,
        var requestCallback: AppletScopeRequestCallback?
) : Dialog(context, R.style.FinAppletTheme_BottomSheet) {

    /**
     * The content view is set at construction, so the findViewById calls in onCreate can find the
     * views.
     */
    init {
        setContentView(R.layout.fin_applet_applet_scope_dialog)
        initDialog()
    }

    private fun initDialog() {
        setCancelable(false)
        setCanceledOnTouchOutside(false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        FinAppDataSource.loadAppAvatar(context, findViewById<RoundedImageView>(R.id.ivAvatar))
        val appName = FinAppDataSource.finAppInfo.appTitle.orEmpty()
        // When appTitle is null or empty, the generic label "小程序" fills the title template in
        // place of the app name.
        if (appName.isEmpty()) {
            findViewById<TextView>(R.id.tvTitle).text =
                    context.getString(R.string.fin_applet_applet_request_scope, "小程序")
        } else {
            findViewById<TextView>(R.id.tvTitle).text =
                    context.getString(R.string.fin_applet_applet_request_scope, appName)
        }
        findViewById<TextView>(R.id.tvDesc).text = scopeBean.desc
        findViewById<TextView>(R.id.tvDeny).setOnClickListener {
            // The choice is reported before cancel() is called. If requestCallback is null, the
            // click only closes the dialog and the choice goes nowhere.
            requestCallback?.allow(false)
            cancel()
        }
        findViewById<TextView>(R.id.tvAllow).setOnClickListener {
            requestCallback?.allow(true)
            cancel()
        }
    }

    override fun onStart() {
        super.onStart()
        window?.run {
            setLayout(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.BOTTOM)
            // 横屏时全屏显示，隐藏状态栏和导航栏
            if (ActivityTransitions.getScreenOrientation(context) == Configuration.ORIENTATION_LANDSCAPE) {
                setFlags(FLAG_FULLSCREEN, FLAG_FULLSCREEN)
                decorView.systemUiVisibility =
                        (SYSTEM_UI_FLAG_LAYOUT_STABLE or SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                                SYSTEM_UI_FLAG_HIDE_NAVIGATION or SYSTEM_UI_FLAG_FULLSCREEN or SYSTEM_UI_FLAG_IMMERSIVE)
            }
            // Cutout mode exists only from API 28. The attributes are read, changed and then
            // assigned back so the window applies the new mode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val lp = attributes
                lp.layoutInDisplayCutoutMode =
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                attributes = lp
            }
        }
    }
}
