/*
 * Reports the host app's permission states to the applet and opens the app's system details page.
 * invoke dispatches on the event name. getAppAuthorizeSetting builds one JSONObject from separate
 * checks and answers at once. openAppAuthorizeSetting first checks that some activity can handle
 * the settings intent, and only then starts it. Neither path reads param, and any other event gets
 * no answer.
 */
package com.syvonix.lib.applet.api.media

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.support.v4.app.NotificationManagerCompat
import com.syvonix.lib.applet.api.ApiHost
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.modules.permission.isPermissionGranted
import org.json.JSONObject

/**
 * The host app's Android permissions: getAppAuthorizeSetting answers album, camera, location,
 * microphone and notification as "authorized" or "denied"; openAppAuthorizeSetting opens the
 * system settings page of the app.
 */
class PermissionApi(private val activity: Activity, @Suppress("UNUSED_PARAMETER") apiHost: ApiHost) : BaseApi(activity) {

    /**
     * These are the only two event names that invoke matches; any other name falls through the
     * when without a callback.
     */
    override fun apis(): Array<String> = arrayOf("getAppAuthorizeSetting", "openAppAuthorizeSetting")

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        // Each *Authorized field is a string from state, except notification, which comes from the
        // system notification switch rather than a runtime permission. locationReducedAccuracy is
        // a boolean: it is true whenever fine location is not granted, even when coarse location
        // is denied too.
        when (event) {
            "getAppAuthorizeSetting" -> callback.onSuccess(JSONObject()
                .put("albumAuthorized", state(Manifest.permission.READ_EXTERNAL_STORAGE))
                .put("cameraAuthorized", state(Manifest.permission.CAMERA))
                .put("locationAuthorized", state(Manifest.permission.ACCESS_COARSE_LOCATION))
                .put("locationReducedAccuracy", !activity.isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION))
                .put("microphoneAuthorized", state(Manifest.permission.RECORD_AUDIO))
                .put("notificationAuthorized",
                    if (NotificationManagerCompat.from(activity).areNotificationsEnabled()) "authorized" else "denied"))
            "openAppAuthorizeSetting" -> {
                // The package-scheme URI naming this app's own package selects its application
                // details screen.
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.packageName, null))
                // startActivity throws ActivityNotFoundException when nothing resolves the intent,
                // so a device without this screen gets onFail instead.
                if (intent.resolveActivity(activity.packageManager) == null) {
                    callback.onFail()
                } else {
                    activity.startActivity(intent)
                    // Success is answered as soon as the page is launched, not when the user comes
                    // back from it.
                    callback.onSuccess(null)
                }
            }
        }
    }

    /**
     * There are only two values, so a permission that was never requested also reads as "denied".
     */
    private fun state(permission: String) = if (activity.isPermissionGranted(permission)) "authorized" else "denied"
}
