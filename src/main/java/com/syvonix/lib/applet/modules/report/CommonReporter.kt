/*
 * Builds one report record and sends it asynchronously, only logging the outcome. The record holds
 * the host app's package name and the SDK version, the device id, model and Android release, and
 * the store's api server. Nothing is retried or returned to the caller.
 */
package com.syvonix.lib.applet.modules.report

import android.app.Application
import android.os.Build
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.modules.common.DeviceIdentifier
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.report.model.CommonAppInfo
import com.syvonix.lib.applet.modules.report.model.CommonDeviceInfo
import com.syvonix.lib.applet.modules.report.model.CommonReportRecord
import com.syvonix.lib.applet.modules.report.model.EnvInfo
import com.syvonix.lib.applet.modules.store.AppletStore
import com.syvonix.lib.applet.rest.api.AppletApiProvider
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.CommonReportReq
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Reports one applet start attempt of a store (app, device and environment) to its server.
 */
class CommonReporter(
        private val application: Application,
        private val finAppConfig: FinAppConfig,
        private val store: AppletStore
) {

    fun report() {
        val storeConfig = store.finStoreConfig
        // The record is complete before generateSign runs with the store's sdkSecret and
        // cryptType.
        val req = CommonReportReq(CommonReportRecord(
                CommonAppInfo(application.packageName, PrivateReporter.SDK_VERSION),
                CommonDeviceInfo(DeviceIdentifier(application).getDeviceUuid(), Build.MODEL, "Android", Build.VERSION.RELEASE),
                EnvInfo(storeConfig.apiServer)
        )).apply {
            generateSign(storeConfig.sdkSecret, storeConfig.cryptType)
        }
        // enqueue returns at once and the callbacks run later; network failures are only traced
        // and never reach the caller of report.
        AppletApiProvider.plainApi().commonReport(gSon.toJson(storeConfig), req).enqueue(object : Callback<ApiResponse<Any>> {
            override fun onFailure(call: Call<ApiResponse<Any>>, t: Throwable) {
                FinAppTrace.e(TAG, "commonReport : " + t.localizedMessage)
            }

            override fun onResponse(call: Call<ApiResponse<Any>>, response: Response<ApiResponse<Any>>) {
                // A non-2xx answer is traced with its status code only; its body is not read.
                if (!response.isSuccessful) {
                    FinAppTrace.e(TAG, "commonReport : ${response.code()}")
                }
            }
        })
    }

    companion object {
        private const val TAG = "CommonReporter"
    }
}
