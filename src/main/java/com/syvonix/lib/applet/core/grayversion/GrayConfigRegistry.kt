package com.syvonix.lib.applet.core.grayversion

import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.rest.model.GrayAppletVersionConfig

/**
 * Where the gray-release conditions of each applet come from: after [setup] (at SDK init) they are
 * what the host's IAppletHandler.getGrayAppletVersionConfigs returns for the applet.
 */
object GrayConfigRegistry {

    /**
     * Volatile so that a setup on one thread is seen by lookups on other threads.
     */
    @Volatile
    private var source: ((String) -> List<GrayAppletVersionConfig>?)? = null

    fun setup() {
        // The host handler is asked on every lookup; nothing is cached here.
        source = { appId -> FinAppClient.appletHandler.getGrayAppletVersionConfigs(appId) }
    }

    /**
     * Every condition known for the applet, for the batch update check; empty before setup.
     */
    fun getAllGrayConfig(appId: String): List<GrayAppletVersionConfig> {
        return GrayConfigs.getGrayAppletVersionConfigs(appId).orEmpty()
    }

    object GrayConfigs {
        /**
         * The host's conditions for one applet start; null before setup or when the host has none.
         */
        fun getGrayAppletVersionConfigs(appId: String): List<GrayAppletVersionConfig>? {
            return source?.invoke(appId)
        }
    }
}
