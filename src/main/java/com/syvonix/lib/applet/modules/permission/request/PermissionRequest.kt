/*
 * Base class for the permission requests. It holds the permission array, the fragment that talks
 * to the platform, and the checks both subclasses share. go is the single entry point and must run
 * once on the main thread. If the fragment has no activity yet, go stores the start as a task for
 * onFragmentCreated; otherwise onRequestPermissions runs at once. attachTo must come before go,
 * because fragment() throws when no fragment is attached. onFragmentDestroy detaches the fragment
 * and clears the callbacks.
 */
package com.syvonix.lib.applet.modules.permission.request

import android.app.Fragment
import android.content.pm.PackageManager
import android.os.Build
import android.os.Looper
import android.support.v4.app.ActivityCompat

import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.ipc.FinAppProcess
import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.lib.applet.modules.permission.PermissionsFragment

abstract class PermissionRequest(private val permissions: Array<String>) {

    companion object

    private var fragment: PermissionsFragment? = null

    /**
     * Set at the end of go, so a second call to go on the same instance throws.
     */
    private var isUsed: Boolean = false
    /**
     * Holds the deferred start that onFragmentCreated runs once and then drops. It stays null when
     * go started the request directly.
     */
    private var onCreateTask: Runnable? = null
    private var onDisallowByApplet: (() -> Unit)? = null

    fun go() {
        if (isUsed) {
            throw IllegalStateException("Do not reuse PermissionRequest instance.")
        }
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw IllegalStateException("Should call this on main thread.")
        }

        if (fragment().activity == null) {
            // fragment 还没有 onCreate，先保存任务，等 onFragmentCreated 时再执行
            onCreateTask = object : Runnable {
                override fun run() {
                    onRequestPermissions(permissions)
                }
            }
        } else {
            onRequestPermissions(permissions)
        }
        isUsed = true
    }

    /**
     * Both subclasses override this and call it, so the disallow hook is dropped along with their
     * own callbacks.
     */
    open internal fun clear() {
        onDisallowByApplet = null
    }

    internal fun attachTo(fragment: PermissionsFragment) {
        this.fragment = fragment
    }

    internal fun fragment(): Fragment {
        return fragment!!
    }

    internal abstract fun onRequestPermissions(permissions: Array<String>)

    internal abstract fun onPermissionResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    )

    /**
     * Does nothing if go has not run yet or has already started the request.
     */
    internal fun onFragmentCreated() {
        onCreateTask?.run()
        onCreateTask = null
    }

    internal fun onFragmentDestroy() {
        fragment = null
        clear()
    }

    /**
     * Returns false at the first permission not held. Below API 23, or for an empty array, it
     * returns true without checking.
     */
    internal fun isAllGranted(): Boolean {
        if (Build.VERSION.SDK_INT >= 23) {
            permissions.forEach { permission ->
                if (ActivityCompat.checkSelfPermission(
                        fragment().context!!,
                        permission
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    return false
                }
            }
        }
        return true
    }

    /**
     * The applet process reads its setting from FinAppDataSource. Other processes use the client
     * config, where a missing config counts as allowed. When refused, the disallow hook runs
     * before false is returned.
     */
    internal fun isAllowByApplet(): Boolean {
        if (FinAppProcess.isFinAppProcess(fragment().activity!!)) {
            if (FinAppDataSource.isDisableRequestPermissions) {
                onDisallowByApplet?.invoke()
                return false
            }
        } else {
            if (FinAppClient.finAppConfig?.isDisableRequestPermissions() == true) {
                onDisallowByApplet?.invoke()
                return false
            }
        }
        return true
    }

    /**
     * Open so that subclasses can narrow the return type for chained calls.
     */
    open fun onDisallowByApplet(onDisallowByApplet: () -> Unit): PermissionRequest {
        this.onDisallowByApplet = onDisallowByApplet
        return this
    }

    interface RationaleHandler {
        fun proceed()
        fun cancel()
    }
}
