package com.syvonix.lib.applet.api.media

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import com.syvonix.lib.applet.api.ApiHost
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.authDeny
import com.syvonix.lib.applet.api.disableAuthorized
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.api.invalidScope
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.callback.AppletScopeRequestCallback
import com.syvonix.lib.applet.modules.permission.checkPermissions
import org.json.JSONObject

/**
 * openLocation shows a point in the device's map app (a geo: intent). startLocationUpdate /
 * stopLocationUpdate follow the position from android.location after the scope.userLocation scope
 * and the location permissions; each fix goes to the service as an onLocationChange event (wgs84).
 * getLocation itself is the location plugin's.
 */
class LocationApi(private val activity: Activity, @Suppress("UNUSED_PARAMETER") apiHost: ApiHost) : BaseApi(activity) {

    private val locationManager by lazy { activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager }
    private var updates: LocationListener? = null

    override fun apis(): Array<String> = arrayOf("openLocation", "startLocationUpdate", "stopLocationUpdate")

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "openLocation" -> openLocation(event, param, callback)
            "startLocationUpdate" -> {
                val scopeBean = AppletScopeBean.getBean(activity, AppletScopeBean.SCOPE_USER_LOCATION)
                    ?: return callback.invalidScope(event)
                AppletScopeManager(activity, FinAppDataSource.appId).requestScope(scopeBean, object : AppletScopeRequestCallback {
                    override fun allow(allow: Boolean) {
                        if (allow) startLocationUpdate(event, callback) else callback.authDeny(event)
                    }
                })
            }
            "stopLocationUpdate" -> {
                stopLocationUpdate()
                callback.onSuccess(null)
            }
        }
    }

    private fun openLocation(event: String, param: JSONObject, callback: ICallback) {
        if (!param.has("latitude") || !param.has("longitude")) {
            callback.fail("$event:fail latitude and longitude are required")
            return
        }
        val latitude = param.optDouble("latitude")
        val longitude = param.optDouble("longitude")
        val label = param.optString("name").ifEmpty { param.optString("address") }
        val uri = "geo:$latitude,$longitude?q=$latitude,$longitude" + if (label.isEmpty()) "" else "(${Uri.encode(label)})"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        if (intent.resolveActivity(activity.packageManager) == null) {
            callback.fail("$event:fail no map app")
            return
        }
        activity.startActivity(intent)
        callback.onSuccess(null)
    }

    @SuppressLint("MissingPermission")
    private fun startLocationUpdate(event: String, callback: ICallback) {
        activity.checkPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            granted = {
                val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
                    .filter { locationManager.isProviderEnabled(it) }
                if (providers.isEmpty()) {
                    callback.fail("$event:fail location service is disabled")
                } else {
                    stopLocationUpdate()
                    val listener = object : LocationListener {
                        override fun onLocationChanged(location: Location) = onLocationChange(location)
                        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
                        override fun onProviderEnabled(provider: String) {}
                        override fun onProviderDisabled(provider: String) {}
                    }
                    providers.forEach {
                        locationManager.requestLocationUpdates(it, 1000L, 0f, listener, Looper.getMainLooper())
                    }
                    updates = listener
                    callback.onSuccess(null)
                }
            },
            denied = { callback.unauthorized(event, it) },
            disableRequestPermissions = { callback.disableAuthorized(event) }
        )
    }

    private fun onLocationChange(location: Location) {
        val data = JSONObject()
            .put("latitude", location.latitude)
            .put("longitude", location.longitude)
            .put("speed", if (location.hasSpeed()) location.speed else 0f)
            .put("accuracy", if (location.hasAccuracy()) location.accuracy else 0f)
            .put("altitude", if (location.hasAltitude()) location.altitude else 0.0)
        (activity as FinAppHomeActivity).notifyServiceSubscribeHandler("onLocationChange", data.toString(), 0)
    }

    private fun stopLocationUpdate() {
        updates?.let { locationManager.removeUpdates(it) }
        updates = null
    }

    override fun onDestroy() {
        stopLocationUpdate()
    }
}
