/*
 * Shows an applet's type and version details, or an error, and lets the user open that applet as a
 * trial. Each companion starter puts one extra (appType, JSON-encoded finAppInfo or a Parcelable
 * error) and launches through IntentLauncher. onCreate sets the theme, the layout and the button
 * label from appType. onNewIntent reads the error or the app info and switches between the info
 * and error panels. openApplet uses the finAppInfo that onNewIntent stored.
 */
package com.syvonix.lib.applet.modules.store

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.format.DateFormat
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.graphics.Bitmap

import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.utils.ThemeUtils
import com.syvonix.lib.applet.util.extension.IntentLauncher
import com.syvonix.uniplugins_mopsdk.R

class FinAppletTypeInfoActivity : BaseActivity() {

    companion object {
        fun startWithAppType(context: Context, appType: String) {
            val intent = Intent(context, FinAppletTypeInfoActivity::class.java)
                    .putExtra("appType", appType)
            IntentLauncher.start(IntentLauncher.prepare(intent), context)
        }

        fun startWithAppInfo(context: Context, finAppInfo: FinAppInfo) {
            val intent = Intent(context, FinAppletTypeInfoActivity::class.java)
                    .putExtra("finAppInfo", gSon.toJson(finAppInfo))
            IntentLauncher.start(IntentLauncher.prepare(intent), context)
        }

        fun startWithError(context: Context, error: Error) {
            val intent = Intent(context, FinAppletTypeInfoActivity::class.java)
                    .putExtra("error", error)
            IntentLauncher.start(IntentLauncher.prepare(intent), context)
        }
    }

    /**
     * Only onNewIntent sets this, and openApplet does nothing while it is null.
     */
    private var finAppInfo: FinAppInfo? = null
    private var appType: String = ""

    /**
     * Null text fields become empty strings. The three panels are toggled so that only the info
     * panel stays visible.
     */
    private fun bindAppInfo(info: FinAppInfo) {
        loadAvatar(info.appAvatar)
        findViewById<TextView>(R.id.tvName).text = info.appTitle ?: ""
        findViewById<TextView>(R.id.tvType).text = getAppTypeLabel(info.appType ?: "")
        findViewById<TextView>(R.id.tvDeveloper).text = info.createdBy ?: ""
        findViewById<TextView>(R.id.tvVersion).text = info.appVersion ?: ""
        findViewById<TextView>(R.id.tvUploadTime).text = formatTime(info.createdTime)
        findViewById<TextView>(R.id.tvVersionDescription).text = info.appVersionDescription ?: ""
        findViewById<View>(R.id.rlAppletInfo).visibility = View.VISIBLE
        findViewById<View>(R.id.rlError).visibility = View.GONE
        findViewById<View>(R.id.rlLoading).visibility = View.GONE
    }

    private fun loadAvatar(url: String) {
        // Counts failures: the first load plus at most three retries, so up to four requests.
        // Failures at attempts 0, 1 and 2 each reload, and a failure at attempt 3 shows the
        // default avatar.
        var attempt = 0
        fun load() {
            ImageLoader.get(this).load(url, object : BitmapCallback {
                override fun onLoadSuccess(bitmap: Bitmap) {
                    FinAppTrace.d("FinAppletTypeInfo", "loadAvatar onLoadSuccess")
                    // Goes through runOnUiThread so the ImageView is changed on the main thread,
                    // whatever thread the callback runs on.
                    runOnUiThread { findViewById<ImageView>(R.id.ivAvatar).setImageBitmap(bitmap) }
                }

                override fun onLoadFailure() {
                    FinAppTrace.d("FinAppletTypeInfo", "loadAvatar onLoadFailure $attempt")
                    if (attempt < 3) {
                        ++attempt
                        load()
                    } else {
                        runOnUiThread {
                            findViewById<ImageView>(R.id.ivAvatar).setImageResource(R.drawable.fin_applet_ic_default_applet_avatar)
                        }
                    }
                }
            })
        }
        load()
    }

    private fun initStatusBar() {
        // The theme-aware getColor overload exists from API 23, and older releases use the
        // deprecated one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            configStatusBar(resources.getColor(R.color.fin_color_bar_auto, theme))
        } else {
            @Suppress("DEPRECATION")
            configStatusBar(resources.getColor(R.color.fin_color_bar_auto))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Uses the client's config first. If that is null it reads FinAppDataSource, and any
        // exception there leaves uiConfig null.
        val uiConfig = FinAppClient.finAppConfig?.uiConfig ?: try {
            FinAppDataSource.finAppConfig.uiConfig
        } catch (e: Exception) {
            null
        }
        // Runs before setContentView so the layout is inflated under the chosen night mode.
        ThemeUtils.applyNightMode(delegate, uiConfig)
        setContentView(R.layout.fin_applet_activity_applet_type_info)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.title = ""
        findViewById<View>(R.id.tvClose).setOnClickListener {
            onBackPressed()
        }

        appType = intent.getStringExtra("appType") ?: ""
        // An unknown or missing appType puts an empty label into the formatted button text.
        findViewById<TextView>(R.id.btnNext).text = getString(R.string.fin_applet_go_to_applet_type, getAppTypeLabel(appType))
        findViewById<TextView>(R.id.btnNext).setOnClickListener {
            openApplet()
        }

        initStatusBar()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent ?: return
        // An error extra takes precedence: app info is not parsed and the error panel is shown.
        val error: Error? = intent.getParcelableExtra("error")
        if (error != null) {
            showError(error.title, error.message)
            return
        }
        val appInfoJson = intent.getStringExtra("finAppInfo")
        // Bad JSON is caught and handled like missing info, which shows the empty-info error.
        finAppInfo = try {
            gSon.fromJson(appInfoJson, FinAppInfo::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        FinAppTrace.d("FinAppletTypeInfo", "onNewIntent finAppInfo : $finAppInfo")
        val info = finAppInfo
        if (info == null) {
            showError(getString(R.string.fin_applet_app_info_is_empty), "")
        } else {
            bindAppInfo(info)
        }
    }

    private fun showError(title: String, message: String?) {
        findViewById<TextView>(R.id.tvErrorTitle).text = title
        findViewById<TextView>(R.id.tvErrorMessage).text = message
        findViewById<View>(R.id.rlError).visibility = View.VISIBLE
        findViewById<View>(R.id.rlAppletInfo).visibility = View.GONE
        findViewById<View>(R.id.rlLoading).visibility = View.GONE
    }

    /**
     * Maps the five known type strings to localized labels. Any other value, including empty,
     * gives an empty string.
     */
    private fun getAppTypeLabel(appType: String): String {
        return when (appType) {
            "release" -> getString(R.string.fin_applet_type_release)
            "trial" -> getString(R.string.fin_applet_type_trial)
            "review" -> getString(R.string.fin_applet_type_review)
            "development" -> getString(R.string.fin_applet_type_development)
            "temporary" -> getString(R.string.fin_applet_type_temporary)
            else -> ""
        }
    }

    /**
     * Takes epoch milliseconds, which DateFormat renders in the device's default time zone with
     * 24-hour hours.
     */
    private fun formatTime(time: Long): String {
        return DateFormat.format("yyyy-MM-dd HH:mm:ss", time).toString()
    }

    fun openApplet() {
        finAppInfo?.let {
            // The activity finishes even when finAppManager is null and nothing is started.
            FinAppClient.finAppManager?.startTrialAppDirectly(this, it)
            finish()
        }
    }

}
