/*
 * Shows an about screen for the current applet. onCreate applies the night-mode setting from
 * FinAppDataSource's config, inflates the layout, passes the root view to configFloatWindow, then
 * fills the views and colours the status bar. All displayed data is read from FinAppDataSource
 * once, at creation, and the screen is not refreshed afterwards. The subject row appears only when
 * the applet has a non-blank group name.
 */
package com.syvonix.lib.applet.modules.about

import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.utils.ThemeUtils
import com.syvonix.lib.applet.util.extension.replaceAppletName
import com.syvonix.uniplugins_mopsdk.R

class AboutAppletActivity : BaseActivity() {


    /**
     * Sets the toolbar as action bar with an up arrow and a fixed title, then copies icon, title,
     * version and description from FinAppDataSource.finAppInfo into their views. The info line is
     * a resource string with the configured appletText put in through replaceAppletName.
     */
    private fun init() {
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.also {
            it.setDisplayHomeAsUpEnabled(true)
            it.title = getString(R.string.fin_applet_about)
        }
        val appIcon: ImageView = findViewById(R.id.ivIcon)
        FinAppDataSource.loadAppAvatar(this, appIcon)
        val info = FinAppDataSource.finAppInfo
        findViewById<TextView>(R.id.tvInfo).text =
            getString(R.string.fin_applet_applet_info).replaceAppletName(FinAppDataSource.finAppConfig.appletText)
        // A null title falls back to empty text.
        findViewById<TextView>(R.id.tvTitle).text = info.appTitle ?: ""
        findViewById<TextView>(R.id.tvVersion).text = info.appVersion
        findViewById<TextView>(R.id.tvVersionDescription).text = info.appVersionDescription
        val groupName = info.groupName
        // Null, empty or whitespace-only group names hide the divider, label and value together.
        // Both branches set visibility explicitly, so the three views always agree.
        if (groupName.isNullOrBlank()) {
            findViewById<View>(R.id.dividerVersionDescription).visibility = View.GONE
            findViewById<View>(R.id.tvSubjectInfoLabel).visibility = View.GONE
            findViewById<View>(R.id.tvSubjectInfo).visibility = View.GONE
        } else {
            findViewById<View>(R.id.dividerVersionDescription).visibility = View.VISIBLE
            findViewById<View>(R.id.tvSubjectInfoLabel).visibility = View.VISIBLE
            findViewById<View>(R.id.tvSubjectInfo).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvSubjectInfo).text = groupName
        }
    }

    private fun initStatusBar() {
        // Resources.getColor with a theme argument exists only from API 23, so older devices use
        // the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            configStatusBar(resources.getColor(R.color.fin_color_bar_auto, theme))
        } else {
            configStatusBar(resources.getColor(R.color.fin_color_bar_auto))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This runs before setContentView, so the views are inflated after the night mode is
        // already set.
        ThemeUtils.applyNightMode(delegate, FinAppDataSource.finAppConfig.uiConfig)

        setContentView(R.layout.fin_applet_activity_about_applet)
        configFloatWindow(findViewById(R.id.root))
        init()
        initStatusBar()
    }
}
