/*
 * Turns an integer result code into a start-failure report to FinAppManager, substituting an empty
 * string when appId is null.
 */
package com.syvonix.lib.applet.client

import android.content.Context

class StartLocalAppletFailure(
    private val manager: FinAppManager,
    private val context: Context,
    private val sequence: Int,
    private val appId: String?,
    private val appType: String
) : Function1<Int, Unit> {
    override fun invoke(code: Int) {
        manager.doOnAppletStartFail(context, null, appId ?: "", sequence, appType, "", code)
    }
}
