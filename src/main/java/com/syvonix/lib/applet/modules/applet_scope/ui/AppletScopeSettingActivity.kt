/*
 * Settings screen that lists the current applet's stored scopes so the user can toggle them.
 * onCreate applies night mode and sets the layout. It then calls init, which builds the manager,
 * hint text and adapter; initView, which attaches the adapter; and initStatusBar, which colours
 * the status bar. initView depends on init having assigned the lateinit adapter first. The hint's
 * wording and margins depend on whether any scopes are stored, while the list only shows scopes
 * found in CONSTANTS_SCOPE_LIST. Each toggle writes the changed bean straight back through the
 * manager.
 */
package com.syvonix.lib.applet.modules.applet_scope.ui

import android.os.Build
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.widget.RelativeLayout
import android.widget.TextView
import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.adapter.AppletScopeRVAdapter
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.callback.AppletScopeCheckCallback
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.util.extension.DensityUtil
import com.syvonix.lib.applet.utils.ThemeUtils
import com.syvonix.uniplugins_mopsdk.R

class AppletScopeSettingActivity : BaseActivity() {

    private lateinit var scopeManager: AppletScopeManager
    private lateinit var scopeList: List<AppletScopeBean>
    private lateinit var adapter: AppletScopeRVAdapter

    private fun init() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            title = getString(R.string.fin_applet_setting)
        }

        val appInfo = FinAppDataSource.finAppInfo
        scopeManager = AppletScopeManager(this, appInfo.appId)
        scopeList = scopeManager.getAppletScopeList()

        val params = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        // Emptiness is judged on the unfiltered list, so the non-empty hint still appears when
        // filtering leaves no rows to show.
        if (scopeList.isEmpty()) {
            // When the list is empty, the hint is centred 140dp from the top. Otherwise it is
            // left-aligned with 16dp, 24dp and 5dp margins above the list.
            params.topMargin = DensityUtil.dp2Px(this, 140)
            params.addRule(RelativeLayout.CENTER_HORIZONTAL)
            findViewById<TextView>(R.id.tvHint).layoutParams = params
            findViewById<TextView>(R.id.tvHint).text =
                    getString(R.string.fin_applet_applet_scope_empty, appInfo.appTitle.orEmpty())
        } else {
            params.leftMargin = DensityUtil.dp2Px(this, 16)
            params.topMargin = DensityUtil.dp2Px(this, 24)
            params.bottomMargin = DensityUtil.dp2Px(this, 5)
            findViewById<TextView>(R.id.tvHint).layoutParams = params
            findViewById<TextView>(R.id.tvHint).text =
                    getString(R.string.fin_applet_applet_scope_not_empty, appInfo.appTitle.orEmpty())
        }

        //只显示 CONSTANTS_SCOPE_LIST 中的scope项
        val scopeList = arrayListOf<AppletScopeBean>()
        // The list is fetched again from the manager. This local scopeList shadows the field,
        // which keeps the unfiltered list.
        for (bean in scopeManager.getAppletScopeList()) {
            if (AppletScopeBean.CONSTANTS_SCOPE_LIST.contains(bean.scope)) {
                scopeList.add(bean)
            }
        }

        adapter = AppletScopeRVAdapter(scopeList, object : AppletScopeCheckCallback {
            override fun onCheckChanged(bean: AppletScopeBean) {
                // 每次修改，直接更新存储中权限列表
                scopeManager.updateAppletScope(bean)
            }
        })
    }

    private fun initStatusBar() {
        // Resources.getColor with a Theme argument exists only from API 23, so older versions use
        // the single-argument form.
        val color: Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            resources.getColor(R.color.fin_color_bar_auto, theme)
        } else {
            resources.getColor(R.color.fin_color_bar_auto)
        }
        configStatusBar(color)
    }

    private fun initView() {
        findViewById<RecyclerView>(R.id.rv).adapter = adapter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeUtils.applyNightMode(this.delegate, FinAppDataSource.finAppConfig.uiConfig)
        setContentView(R.layout.fin_applet_activity_applet_scope_setting)
        init()
        initView()
        initStatusBar()
    }
}
