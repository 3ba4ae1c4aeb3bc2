/*
 * Extension functions that check Android runtime permissions from an Activity and ask for them.
 * The two ask functions build a request, hand it to a newly added PermissionsFragment and return
 * it, so the caller chains handlers and then calls go on it. checkPermissions switches to the UI
 * thread, returns early through granted or disableRequestPermissions where it can, and otherwise
 * wires its optional callbacks onto a group request. The top-level checkPermissions forwards to it
 * with the array spread and named callbacks.
 */
package com.syvonix.lib.applet.modules.permission

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.support.v4.content.ContextCompat
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.ipc.FinAppProcess
import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.lib.applet.modules.permission.request.EachPermissionRequest
import com.syvonix.lib.applet.modules.permission.request.GroupPermissionRequest

fun Activity.askForPermissions(vararg permissions: String): GroupPermissionRequest {
    val action = GroupPermissionRequest(arrayOf(*permissions))
    // The fragment is added before the caller has set any handler on the returned request, so the
    // request must not start until go is called.
    PermissionsFragment.obtain(this, action)
    return action
}

fun Activity.askForPermissionsForEach(vararg permissions: String): EachPermissionRequest {
    val action = EachPermissionRequest(arrayOf(*permissions))
    PermissionsFragment.obtain(this, action)
    return action
}

fun Context.isPermissionGranted(vararg permission: String): Boolean {
    // all is true on an empty array, so no permissions counts as granted; with CAMERA granted and
    // a location permission not granted the result is false.
    return permission.all {
        ContextCompat.checkSelfPermission(
            this,
            it
        ) == PackageManager.PERMISSION_GRANTED
    }
}

/**
 * 检查权限,Deprecated,Kotlin中优先使用askForPermissions或者askForPermissionsForEach.
 */
@Deprecated("Do not use this method, especially in ext sdk, this may cause \"NoSuchMethodError\". Use askForPermissions or askForPermissionsForEach instead.")
@JvmOverloads
fun Activity.checkPermissions(
    vararg permissions: String,
    granted: (() -> Unit)? = null,
    showRationale: ((Activity, Array<String>, () -> Unit) -> Unit)? = null,
    denied: ((Array<String>) -> Unit)? = null,
    disableRequestPermissions: (() -> Unit)? = null
) {
    // Every path below runs inside this block, so any callback that fires here, early or from the
    // request, fires after the hop to the UI thread.
    runOnUiThread {
        if (permissions.isEmpty()) {
            granted?.invoke()
            return@runOnUiThread
        }

        if (isPermissionGranted(*permissions)) {
            granted?.invoke()
            return@runOnUiThread
        }

        // The setting that blocks asking depends on the activity: FinApp activities read
        // FinAppDataSource, others read FinAppClient's config, and a null config lets the request
        // go ahead.
        if (FinAppProcess.isFinAppActivity(this)) {
            if (FinAppDataSource.isDisableRequestPermissions) {
                disableRequestPermissions?.invoke()
                return@runOnUiThread
            }
        } else if (FinAppClient.finAppConfig?.isDisableRequestPermissions == true) {
            disableRequestPermissions?.invoke()
            return@runOnUiThread
        }

        askForPermissions(*permissions)
            .onShowRationale { _permissions, deferred ->
                FinAppTrace.d("PermissionKt", "checkPermissions-onShowRationale ${_permissions.joinToString()}")
                // With a showRationale callback, the request goes on only when that callback calls
                // the function it gets; without one the elvis branch proceeds at once.
                showRationale?.invoke(this, _permissions.toTypedArray()) {
                    deferred.proceed()
                } ?: kotlin.run {
                    deferred.proceed()
                }
            }
            .onGranted {
                FinAppTrace.d("PermissionKt", "checkPermissions-onGranted")
                granted?.invoke()
            }
            .onDenied { _permissions ->
                FinAppTrace.d("PermissionKt", "checkPermissions-onDenied ${_permissions.joinToString()}")
                // denied gets only the permissions the request reports as refused, not the whole
                // input array.
                denied?.invoke(_permissions)
            }
            .onComplete {
                FinAppTrace.d("PermissionKt", "checkPermissions-onComplete")
            }
            .go()
    }
}

/**
 * The same check with the permissions as an array: denied gets the refused permissions,
 * disableRequestPermissions runs when the SDK may not ask.
 */
fun checkPermissions(
    activity: Activity,
    permissions: Array<String>,
    onGranted: () -> Unit,
    onRequestPermissionsResultCallback: (Array<String>) -> Unit,
    onRequestPermissionsUnknownErrorCallback: () -> Unit
) = activity.checkPermissions(
    *permissions,
    granted = onGranted,
    denied = onRequestPermissionsResultCallback,
    disableRequestPermissions = onRequestPermissionsUnknownErrorCallback
)
