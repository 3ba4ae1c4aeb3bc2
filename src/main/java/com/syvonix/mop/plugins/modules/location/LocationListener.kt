package com.syvonix.mop.plugins.modules.location

import android.location.Location

/**
 * The outcome of one LocationProvider request: exactly one of these is called.
 */
interface LocationListener {
    fun onLocation(location: Location)

    fun onFailure(message: String?)

    /** The SDK may not ask for runtime permissions. */
    fun onLocationDisabled()

    fun onPermissionsDenied(deniedPermissions: Array<out String>)
}
