/*
 * start fetches the report config once and then, success or not, starts a fixed-delay schedule on
 * a single-thread executor. The config is kept as JSON in a preference. The interval is read once
 * when scheduling, while each run rereads the other fields. Each run uploads matching events
 * synchronously and deletes them only after a 2xx answer, so events not accepted are tried again
 * on a later run.
 */
package com.syvonix.lib.applet.modules.report

import android.app.Application
import android.os.Build
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.modules.common.DeviceIdentifier
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.report.model.AppInfo
import com.syvonix.lib.applet.modules.report.model.DeviceInfo
import com.syvonix.lib.applet.modules.report.model.PrivateReportRecord
import com.syvonix.lib.applet.modules.report.model.ReportConfigCache
import com.syvonix.lib.applet.modules.report.model.toEvent
import com.syvonix.lib.applet.modules.store.AppletStore
import com.syvonix.lib.applet.rest.api.AppletApiProvider
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.PrivateReportExp
import com.syvonix.lib.applet.rest.model.PrivateReportReq
import com.syvonix.lib.applet.rest.model.ReportConfig
import com.syvonix.lib.applet.store.StoreManager
import com.syvonix.lib.applet.utils.PreferenceDelegate
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Security-audit reporting of one store: fetches the store's report config, then every
 * reportInterval uploads the stored report events of the configured types (ReportEventStore of
 * the api server) and removes what the server accepted.
 */
class PrivateReporter(
        private val application: Application,
        private val finAppConfig: FinAppConfig,
        private val store: AppletStore
) {

    private val storeConfig get() = store.finStoreConfig

    /**
     * The last fetched config as JSON, in shared preferences under a key made from the store name
     * as it was when this reporter was built.
     */
    private var reportConfigPref: String by PreferenceDelegate(application, "${store.finStoreConfig.storeName}_reportConfig", "")

    private val storeManager by lazy { StoreManager(application) }

    /**
     * A single thread, so runs never overlap and the blocking execute call in report stays off the
     * caller's thread.
     */
    private val executor by lazy { Executors.newSingleThreadScheduledExecutor() }

    fun start() {
        AppletApiProvider.plainApi().getReportConfig(gSon.toJson(storeConfig))
                .enqueue(object : Callback<ApiResponse<ReportConfig>> {
                    override fun onFailure(call: Call<ApiResponse<ReportConfig>>, t: Throwable) {
                        FinAppTrace.e(TAG, "getReportConfig : " + t.localizedMessage)
                        // Scheduling happens on failure too, so reporting goes on with a
                        // previously saved config or the defaults.
                        schedule()
                    }

                    override fun onResponse(call: Call<ApiResponse<ReportConfig>>, response: Response<ApiResponse<ReportConfig>>) {
                        val config = response.body()?.data
                        // Each null field of the server's config is replaced by the matching
                        // default of a fresh ReportConfigCache, and the fetch time is stored
                        // alongside.
                        if (response.isSuccessful && config != null) {
                            val default = ReportConfigCache()
                            reportConfigPref = ReportConfigCache(
                                    config.reportable ?: default.reportable,
                                    config.reportCountThreshold ?: default.reportCountThreshold,
                                    config.reportInterval ?: default.reportInterval,
                                    config.reportMsgSizeThreshold ?: default.reportMsgSizeThreshold,
                                    config.reportMsgTypes ?: default.reportMsgTypes,
                                    System.currentTimeMillis()
                            ).toJson()
                        }
                        schedule()
                    }
                })
    }

    private fun reportConfig(): ReportConfigCache = ReportConfigCache.fromJson(reportConfigPref) ?: ReportConfigCache()

    private fun schedule() {
        val interval = reportConfig().reportInterval.toLong()
        // The first run waits one full interval, and each later run starts interval ms after the
        // previous one ends.
        executor.scheduleWithFixedDelay({ report() }, interval, interval, TimeUnit.MILLISECONDS)
    }

    private fun report() {
        val config = reportConfig()
        // Checked on every run, so a saved config with reportable off stops uploads without
        // cancelling the schedule.
        if (!config.reportable) {
            return
        }
        try {
            val eventStore = storeManager.getReportEventStore(storeConfig.apiServer)
            // Keeps only events whose type is in reportMsgTypes, at most reportCountThreshold of
            // them. For example, with a threshold of 50 and 120 matching events, 50 are sent now
            // and the rest on later runs.
            val events = eventStore.loadAll().orEmpty()
                    .filter { it.eventType in config.reportMsgTypes }
                    .take(config.reportCountThreshold)
            if (events.isEmpty()) {
                return
            }
            val deviceUuid = DeviceIdentifier(application).getDeviceUuid()
            val metrics = application.resources.displayMetrics
            val record = PrivateReportRecord(
                    AppInfo(application.packageName,
                            application.applicationInfo.loadLabel(application.packageManager).toString(),
                            application.packageManager.getPackageInfo(application.packageName, 0).versionName ?: "",
                            storeConfig.sdkKey, SDK_VERSION, storeConfig.fingerprint),
                    DeviceInfo(deviceUuid, "Android", Build.VERSION.RELEASE, Build.BRAND, Build.MODEL,
                            "${metrics.widthPixels}x${metrics.heightPixels}"),
                    events.map { it.toEvent() },
                    System.currentTimeMillis(),
                    emptyMap()
            )
            val req = PrivateReportReq(record, PrivateReportExp(deviceUuid))
            req.resetData(storeConfig.sdkSecret, storeConfig.cryptType)
            val response = AppletApiProvider.plainApi().privateReport(gSon.toJson(storeConfig), req).execute()
            if (response.isSuccessful) {
                // Only the events in this upload are removed, and only after a 2xx answer.
                eventStore.removeByKeys(events)
            } else {
                FinAppTrace.e(TAG, "privateReport : ${response.code()}")
            }
        } catch (e: Exception) {
            // Exceptions are traced and swallowed, so the scheduled task keeps running; an
            // exception escaping a scheduleWithFixedDelay task would cancel all later runs.
            FinAppTrace.e(TAG, "privateReport : " + e.localizedMessage)
        }
    }

    companion object {
        private const val TAG = "PrivateReporter"
        internal const val SDK_VERSION = "2.36.3"
    }
}
