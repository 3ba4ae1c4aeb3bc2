/*
 * Asks for all permissions in a single system request. onRequestPermissions takes the same
 * shortcuts as the one-at-a-time request. It then gathers the permissions that want a rationale
 * and, if there are any, lets the rationale hook decide whether to ask for the full array.
 * onPermissionResult splits the answer into success or a list of denied names and always finishes
 * with onComplete. Callbacks are set by chained calls beforehand, and each one is nulled after it
 * fires.
 */
package com.syvonix.lib.applet.modules.permission.request

import android.content.pm.PackageManager
import android.os.Build

class GroupPermissionRequest(permissions: Array<String>) :
    PermissionRequest(permissions) {
    companion object {
        /**
         * The batch is sent with this code. onPermissionResult does not check it.
         */
        private const val REQUEST_CODE_FOR_GROUP = 42
        /**
         * The default hook proceeds at once, so without a custom hook the system dialog appears
         * directly.
         */
        private val DEFAULT_ON_SHOW_RATIONALE: (List<String>, RationaleHandler) -> Unit =
            { _: List<String>, handler ->
                handler.proceed()
            }
    }

    private var onShowRationale: (List<String>, RationaleHandler) -> Unit =
        DEFAULT_ON_SHOW_RATIONALE
    private var onGranted: (() -> Unit)? = null
    private var onDenied: ((Array<String>) -> Unit)? = null
    private var onComplete: (() -> Unit)? = null

    /**
     * Through super.clear this also drops the disallow hook, leaving only the default rationale
     * hook set.
     */
    override fun clear() {
        super.clear()
        onGranted = null
        onDenied = null
        onShowRationale =
            DEFAULT_ON_SHOW_RATIONALE
        onComplete = null
    }

    fun onShowRationale(onShowRationale: (List<String>, RationaleHandler) -> Unit): GroupPermissionRequest {
        this.onShowRationale =
            onShowRationale
        return this
    }

    override fun onPermissionResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // An empty answer means the request was interrupted. Then neither onGranted nor onDenied
        // runs, only onComplete.
        if (grantResults.isNotEmpty()) {
            val deniedList = ArrayList<String>()
            // Results line up with permissions by index. Example: permissions [A, B, C] with
            // results [granted, denied, denied] give onDenied [B, C].
            grantResults.forEachIndexed { index, result ->
                if (result != PackageManager.PERMISSION_GRANTED) {
                    deniedList.add(permissions[index])
                }
            }

            if (deniedList.isEmpty()) {
                onGranted?.invoke()
                onGranted = null
            } else {
                onDenied?.invoke(deniedList.toTypedArray())
                onDenied = null
            }
        }
        onComplete?.invoke()
        onComplete = null
    }

    override fun onRequestPermissions(permissions: Array<String>) {
        if (permissions.isEmpty() || Build.VERSION.SDK_INT < 23) {
            onGranted?.invoke()
            onGranted = null
            onComplete?.invoke()
            onComplete = null
            clear()
            return
        }

        if (isAllGranted()) {
            onGranted?.invoke()
            onGranted = null
            onComplete?.invoke()
            onComplete = null
            clear()
            return
        }

        if (!isAllowByApplet()) {
            return
        }

        // Only permissions for which the platform advises a rationale are passed to the hook, but
        // proceed asks for the full array.
        val rationaleList = ArrayList<String>()
        permissions.forEach { permission ->
            if (fragment().shouldShowRequestPermissionRationale(permission)) {
                rationaleList.add(permission)
            }
        }
        if (rationaleList.isNotEmpty()) {
            onShowRationale(rationaleList, object : RationaleHandler {

                override fun cancel() {
                    // Cancelling drops all callbacks, and no request is sent, so none of
                    // onGranted, onDenied or onComplete runs.
                    clear()
                }

                override fun proceed() {
                    fragment().requestPermissions(
                        permissions,
                        REQUEST_CODE_FOR_GROUP
                    )
                }
            })
            // The hook is reset as soon as it returns. A later proceed or cancel still works
            // because the handler captures the permissions and the instance, not the hook.
            onShowRationale = DEFAULT_ON_SHOW_RATIONALE
        } else {
            fragment().requestPermissions(
                permissions,
                REQUEST_CODE_FOR_GROUP
            )
        }
    }

    fun onGranted(onGranted: () -> Unit): GroupPermissionRequest {
        this.onGranted = onGranted
        return this
    }

    fun onDenied(onDenied: (Array<String>) -> Unit): GroupPermissionRequest {
        this.onDenied = onDenied
        return this
    }

    fun onComplete(onComplete: () -> Unit): GroupPermissionRequest {
        this.onComplete = onComplete
        return this
    }

    /**
     * Only narrows the return type so that chained calls keep this class's setters.
     */
    override fun onDisallowByApplet(onDisallowByApplet: () -> Unit): GroupPermissionRequest {
        super.onDisallowByApplet(onDisallowByApplet)
        return this
    }

}
