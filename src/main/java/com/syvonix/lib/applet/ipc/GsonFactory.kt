/*
 * Creates a new Gson instance on each call, for lazy initialization.
 */
package com.syvonix.lib.applet.ipc

import com.google.gson.Gson

internal object GsonFactory : () -> Gson {

    override fun invoke() = Gson()
}
