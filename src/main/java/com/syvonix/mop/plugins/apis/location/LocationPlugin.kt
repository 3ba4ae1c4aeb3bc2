/*
 * Answers the applet's getLocation call with the device position, but only after the applet's
 * user-location scope is granted. invoke looks up the scope.userLocation bean and asks
 * AppletScopeManager for it. Only when access is allowed does the call reach getLocation.
 * getLocation reuses one LocationProvider held in a field and converts each fix through a lazily
 * built CoordinateConverter. It replies with a gcj02 JSON object, and failures, disabled location
 * and denied permissions each map to their own callback. onDestroy releases the provider if one
 * was ever created.
 */
package com.syvonix.mop.plugins.apis.location

import android.app.Activity
import android.content.Context
import android.location.Location
import android.os.Build
import com.syvonix.lib.applet.api.AppletApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.authDeny
import com.syvonix.lib.applet.api.disableAuthorized
import com.syvonix.lib.applet.api.invalidScope
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.callback.AppletScopeRequestCallback
import com.syvonix.mop.plugins.modules.location.CoordinateConverter
import com.syvonix.mop.plugins.modules.location.LocationListener
import com.syvonix.mop.plugins.modules.location.LocationProvider
import org.json.JSONObject

class LocationPlugin(context: Context) : AppletApi(context) {

    /**
     * Stays null until the first getLocation call and is then reused for every later request, so
     * onDestroy releases it only if a location was ever requested.
     */
    private var locationProvider: LocationProvider? = null

    override fun apis(): Array<String> = arrayOf("getLocation")

    override fun invoke(appId: String, event: String, param: JSONObject, callback: ICallback) {
        FinAppTrace.d("LocationPlugin", "invoke(event=$event, params=$param)")
        // If no bean exists for the scope, the elvis operator reports invalidScope and returns
        // from invoke, so no scope request is made.
        AppletScopeManager(context, appId).requestScope(
            AppletScopeBean.getBean(context, "scope.userLocation") ?: return callback.invalidScope(event),
            object : AppletScopeRequestCallback {
                override fun allow(allowed: Boolean) {
                    if (allowed) {
                        // apis() lists only getLocation, so that is the one routed event; any
                        // other event gets no reply here.
                        when (event) {
                            "getLocation" -> getLocation(event, param, callback)
                        }
                    } else {
                        // The user or the applet settings refused the location scope, so no
                        // provider is touched.
                        callback.authDeny(event)
                    }
                }
            }
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        locationProvider?.release()
    }

    private fun getLocation(event: String, param: JSONObject, callback: ICallback) {
        // optBoolean yields false when the key is missing or not a boolean, so default requests
        // use normal accuracy.
        val isHighAccuracy = param.optBoolean("isHighAccuracy")
        val finLocationProvider = if (locationProvider != null) {
            locationProvider!!
        } else {
            // The cast requires that the plugin was built with an Activity context; any other
            // context throws ClassCastException here.
            val locationProvider = LocationProvider(context as Activity)
            this.locationProvider = locationProvider
            locationProvider
        }
        finLocationProvider.requestLocation(isHighAccuracy, object : LocationListener {
            override fun onLocation(location: Location) {
                // Only latitude and longitude pass through the converter; speed, accuracy and
                // altitude come unchanged from the raw fix.
                val converter = getCoordinateConverter().toGcj02(location.latitude, location.longitude)
                val lat = converter.latitude
                val lng = converter.longitude
                // Missing readings are sent as zero, so every key is always present in the reply.
                val speed = if (location.hasSpeed()) location.speed else 0f
                val accuracy = if (location.hasAccuracy()) location.accuracy else 0f
                val altitude = if (location.hasAltitude()) location.altitude else 0.0

                // verticalAccuracyMeters exists only from API 26 (O); older devices, or fixes
                // without it, report 0.0.
                val verticalAccuracy = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !location.hasVerticalAccuracy()) {
                    0.0
                } else {
                    location.verticalAccuracyMeters.toDouble()
                }

                val resPram = JSONObject().apply {
                    put("type", "gcj02")
                    put("latitude", lat)
                    put("longitude", lng)
                    put("speed", speed)
                    put("accuracy", accuracy)
                    put("altitude", altitude)
                    put("verticalAccuracy", verticalAccuracy)
                }
                FinAppTrace.d("LocationPlugin", "getLocation success: $resPram")
                callback.onSuccess(resPram)
            }

            override fun onFailure(message: String?) {
                FinAppTrace.d("LocationPlugin", "getLocation failure: $message")
                // A null or empty message gives a bare onFail; any other text is wrapped with the
                // event name by apiFail.
                if (message.isNullOrEmpty()) callback.onFail() else callback.onFail(apiFail(event, message))
            }

            override fun onLocationDisabled() {
                callback.disableAuthorized(event)
            }

            override fun onPermissionsDenied(deniedPermissions: Array<out String>) {
                // The spread copies the Array<out String> into a plain Array<String> for
                // unauthorized.
                callback.unauthorized(event, arrayOf(*deniedPermissions))
            }
        })
    }

    /**
     * The converter is built on the first successful fix, not when the plugin is created.
     */
    private val coordinateConverter = lazy { CoordinateConverter() }
    private fun getCoordinateConverter() = coordinateConverter.value

    // Events are handled by the appId variant above.
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        // Fills in the applet id from FinAppDataSource, so scope checks run against the current
        // applet.
        invoke(FinAppDataSource.appId, event, param, callback)
    }
}
