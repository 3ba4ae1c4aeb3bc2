package com.syvonix.lib.applet.main.launch

import com.syvonix.lib.applet.client.FinAppInfo

/**
 * Starts the load of an applet, one entry per kind of applet.
 */
interface AppletLaunchHandler {

    /**
     * Each kind has its own entry, and an implementation decides whether that kind needs a
     * download first.
     */
    fun loadReleaseApplet(finAppInfo: FinAppInfo)

    fun loadReviewApplet(finAppInfo: FinAppInfo)

    fun loadDevelopmentApplet(finAppInfo: FinAppInfo)

    fun loadTrialApplet(finAppInfo: FinAppInfo)

    fun loadTemporaryApplet(finAppInfo: FinAppInfo)

    fun loadLocalApplet(finAppInfo: FinAppInfo)

    fun loadLocalAssetsApplet(finAppInfo: FinAppInfo)
}
