/*
 * A fragment with no view that carries one PermissionRequest through the fragment lifecycle and
 * hands it the system's permission results. obtain adds a new instance and attaches the request to
 * it. onCreate, onDestroy and onRequestPermissionsResult forward to that request, which is dropped
 * on destroy.
 */
package com.syvonix.lib.applet.modules.permission

import android.app.Activity
import android.app.Fragment
import android.os.Bundle
import com.syvonix.lib.applet.modules.permission.request.PermissionRequest

class PermissionsFragment : Fragment() {

    private var request: PermissionRequest? = null

    private fun setPermissionRequest(request: PermissionRequest) {
        request.attachTo(this)
        this.request = request
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The add in obtain is only scheduled by the commit, so the request set just after it is
        // normally in place when onCreate runs.
        request?.onFragmentCreated()
    }

    override fun onDestroy() {
        super.onDestroy()
        request?.onFragmentDestroy()
        // Clearing the field means any result that arrives after destroy reaches no request.
        request = null
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        request?.onPermissionResult(
            requestCode,
            permissions,
            grantResults
        )
    }

    companion object {
        const val TAG = "com.syvonix.lib.applet.modules.permission.PermissionsFragment"

        /**
         * Adds a fragment of its own for each request, so the system hands each result to the
         * request that asked, also while an earlier one still waits.
         */
        fun obtain(activity: Activity, request: PermissionRequest): PermissionsFragment {
            val fragmentManager = activity.fragmentManager
            return PermissionsFragment().also {
                // commitAllowingStateLoss lets the add go through even after the activity has
                // saved its state.
                fragmentManager.beginTransaction().add(it, TAG).commitAllowingStateLoss()
                it.setPermissionRequest(request)
            }
        }
    }
}
