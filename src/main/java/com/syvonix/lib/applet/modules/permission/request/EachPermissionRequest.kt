/*
 * Asks for permissions one at a time rather than in one batch. onRequestPermissions ends early
 * with onAllGranted when there is nothing to ask, the platform is below API 23, or every
 * permission is already held. Otherwise it queues the permissions and requestNext sends the first
 * one to the fragment. Each answer arrives in onPermissionResult, which records the outcome and
 * pulls the next queued permission, so these two methods share the queue and the denied list. When
 * the queue is empty, the final callbacks fire and clear resets the instance.
 */
package com.syvonix.lib.applet.modules.permission.request

import android.content.pm.PackageManager
import android.os.Build

class EachPermissionRequest(permissions: Array<String>) :
    PermissionRequest(permissions) {
    companion object {
        /**
         * Every single-permission request is sent with this code. onPermissionResult never
         * inspects it.
         */
        private const val REQUEST_CODE_FOR_EACH = 42
        /**
         * The default hook proceeds without showing anything, so a caller who sets no hook goes
         * straight to the system dialog.
         */
        internal val DEFAULT_ON_SHOW_RATIONALE: (String, RationaleHandler) -> Unit =
            { _: String, handler ->
                handler.proceed()
            }
    }

    private var onShowRationale: (String, RationaleHandler) -> Unit =
        DEFAULT_ON_SHOW_RATIONALE
    private var onAllGranted: (() -> Unit)? = null
    private var onEachGranted: ((String) -> Unit)? = null
    private var onEachDenied: ((String) -> Unit)? = null
    private var onDenied: ((Array<String>) -> Unit)? = null
    private var onComplete: (() -> Unit)? = null

    /**
     * Holds the permissions not yet asked. requestNext takes from the front, so they are asked in
     * the caller's array order.
     */
    private val permissionList = ArrayList<String>()
    /**
     * Collects the permissions refused so far in this run, which onDenied reports together at the
     * end.
     */
    private val deniedList = ArrayList<String>()

    /**
     * Empties both lists and restores the default rationale hook, so a result that arrives later
     * finds nothing queued and has no callback to call.
     */
    override fun clear() {
        super.clear()
        permissionList.clear()
        deniedList.clear()
        onShowRationale =
            DEFAULT_ON_SHOW_RATIONALE
        onAllGranted = null
        onEachGranted = null
        onEachDenied = null
        onDenied = null
        onComplete = null
    }

    /**
     * Returns false only when the queue is empty, which tells onPermissionResult that the run is
     * over. Otherwise it removes the head and returns true, even when the rationale hook never
     * proceeds.
     */
    private fun requestNext(): Boolean {
        if (permissionList.isEmpty()) {
            return false
        }
        val permission = permissionList.removeAt(0)
        if (fragment().shouldShowRequestPermissionRationale(permission)) {
            onShowRationale(permission, object : RationaleHandler {

                override fun cancel() {
                    // Cancelling drops the queue and every callback, so no final callback runs for
                    // this run.
                    clear()
                }

                override fun proceed() {
                    fragment().requestPermissions(
                        arrayOf(permission),
                        REQUEST_CODE_FOR_EACH
                    )
                }
            })
        } else {
            fragment().requestPermissions(
                arrayOf(permission),
                REQUEST_CODE_FOR_EACH
            )
        }
        return true
    }

    fun onShowRationale(onShowRationale: (String, RationaleHandler) -> Unit): EachPermissionRequest {
        this.onShowRationale =
            onShowRationale
        return this
    }

    override fun onPermissionResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // An interrupted request answers with empty arrays: the run ends as GroupPermissionRequest
        // ends it, with onComplete only.
        if (grantResults.isEmpty()) {
            onComplete?.invoke()
            clear()
            return
        }
        // Only index 0 is read because each request carries exactly one permission.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            onEachGranted?.invoke(permissions[0])
        } else {
            deniedList.add(permissions[0])
            onEachDenied?.invoke(permissions[0])
        }
        // Example: for [A, B] with A denied and B granted, the answer for B finds the queue empty,
        // so onDenied gets [A] and then onComplete runs.
        if (!requestNext()) {
            if (deniedList.isEmpty()) {
                onAllGranted?.invoke()
                onAllGranted = null
            } else {
                onDenied?.invoke(deniedList.toTypedArray())
                onDenied = null
            }
            onComplete?.invoke()
            onComplete = null
            clear()
        }
    }

    override fun onRequestPermissions(permissions: Array<String>) {
        // Below API 23, permissions are granted at install time, so the run reports success
        // without asking.
        if (permissions.isEmpty() || Build.VERSION.SDK_INT < 23) {
            onAllGranted?.invoke()
            onAllGranted = null
            onComplete?.invoke()
            onComplete = null
            clear()
            return
        }

        if (isAllGranted()) {
            onAllGranted?.invoke()
            onAllGranted = null
            onComplete?.invoke()
            onComplete = null
            clear()
            return
        }

        // A disallowed run stops here after the disallow hook has run. onComplete is not called
        // and nothing is cleared.
        if (!isAllowByApplet()) {
            return
        }
        // The whole array is queued, including permissions already held, because isAllGranted only
        // says whether all of them are held.
        permissionList.clear()
        permissionList.addAll(permissions)
        requestNext()
    }

    fun onAllGranted(onAllGranted: () -> Unit): EachPermissionRequest {
        this.onAllGranted = onAllGranted
        return this
    }

    fun onEachGranted(onEachGranted: (String) -> Unit): EachPermissionRequest {
        this.onEachGranted = onEachGranted
        return this
    }

    fun onEachDenied(onEachDenied: (String) -> Unit): EachPermissionRequest {
        this.onEachDenied = onEachDenied
        return this
    }

    fun onDenied(onDenied: (Array<String>) -> Unit): EachPermissionRequest {
        this.onDenied = onDenied
        return this
    }

    fun onComplete(onComplete: () -> Unit): EachPermissionRequest {
        this.onComplete = onComplete
        return this
    }

    override fun onDisallowByApplet(onDisallowByApplet: () -> Unit): PermissionRequest {
        return super.onDisallowByApplet(onDisallowByApplet)
    }
}
