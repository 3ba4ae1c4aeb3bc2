/*
 * Shows a URL in FinAppletWebView under a toolbar. The start function packs extras that onCreate
 * reads back. When the UI config enables automatic dark adaptation and the current theme is dark,
 * the page gets a theme=dark query parameter. A "close" page type swaps the navigation icon and
 * makes the up button finish the activity; otherwise up acts like back, which first walks back
 * through the web view's history. Activity results are passed on to the web view so the file
 * picker attached in onCreate gets its result.
 */
package com.syvonix.lib.applet.modules.webview

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.util.extension.IntentLauncher
import com.syvonix.lib.applet.utils.ThemeUtils
import com.syvonix.uniplugins_mopsdk.R

internal class WebViewActivity : BaseActivity() {

    /**
     * "close" changes both the navigation icon and the up-button behaviour; any other value keeps
     * back navigation.
     */
    private var pageType: String = "default"

    /**
     * These getters look the view up on every access, so they only work after setContentView has
     * run.
     */
    private val toolbar: Toolbar get() = findViewById(R.id.toolbar)
    private val finAppletWebView: FinAppletWebView get() = findViewById(R.id.finAppletWebView)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeUtils.applyNightMode(this.delegate, FinAppDataSource.finAppConfig.uiConfig)
        setContentView(R.layout.fin_applet_activity_web_view)
        // A missing orientation extra means portrait.
        requestedOrientation = intent.getIntExtra("screenOrientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        pageType = intent.getStringExtra("type") ?: "default"
        if (pageType == "close") {
            toolbar.setNavigationIcon(R.drawable.fin_applet_ic_webview_close)
        }
        val title = intent.getStringExtra("title")
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = title
        var extraUrl = intent.getStringExtra("url")
        val uiConfig = FinAppDataSource.finAppConfig.uiConfig
        val isDarkTheme = ThemeUtils.getThemeName(this) == "dark"
        if (extraUrl != null && uiConfig != null && uiConfig.isAutoAdaptDarkMode && isDarkTheme) {
            try {
                // Existing "%" and the "#" are escaped first so Uri does not split off a fragment,
                // which would put "theme=dark" before it and leave the fragment text in the query
                // instead.
                val uri = Uri.parse(extraUrl.replace("%", "%25").replace("#", "%23"))
                val builder = uri.buildUpon()
                builder.appendQueryParameter("theme", "dark")
                extraUrl = builder.build().toString()
                // Undoing those two escapes turns the "%23" back into "#" and leaves the escapes
                // already in the URL as they were; on failure the undecorated URL is kept.
                extraUrl = extraUrl.replace("%23", "#").replace("%25", "%")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        FinAppTrace.d("WebViewActivity", "extraUrl : $extraUrl")
        // The picker is attached before loading so that file requests from the page can be
        // answered through onActivityResult.
        finAppletWebView.attachFilePicker(this)
        // A missing URL loads an empty string.
        finAppletWebView.loadUrl(extraUrl ?: "")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        finAppletWebView.onActivityResult(requestCode, resultCode, data)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            if (pageType == "close") {
                finish()
            } else {
                onBackPressed()
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // A true result means the web view consumed the press; only then is the activity left
        // open.
        if (finAppletWebView.goBack()) {
            return
        }
        super.onBackPressed()
    }

    companion object {

        /**
         * The pair keys must match the extra names read in onCreate; a null title leaves the
         * action bar without a title.
         */
        fun start(
            context: Context,
            url: String,
            title: String? = null,
            type: String = "default",
            screenOrientation: Int = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        ) {
            context.startActivity(
                IntentLauncher.createIntent(
                    context,
                    WebViewActivity::class.java,
                    arrayOf(
                        "url" to url,
                        "title" to title,
                        "type" to type,
                        "screenOrientation" to screenOrientation
                    )
                )
            )
        }
    }
}
