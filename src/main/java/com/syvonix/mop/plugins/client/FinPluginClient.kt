package com.syvonix.mop.plugins.client

import android.app.Activity
import com.syvonix.lib.applet.interfaces.IApi
import com.syvonix.mop.plugins.apis.location.LocationPlugin
import com.syvonix.mop.plugins.apis.media.AudioRecordPlugin
import com.syvonix.mop.plugins.apis.media.RecordManagerPlugin

/**
 * Entry of the plugin package: ApisManager reads INSTANCE by reflection and registers every API
 * that pluginManager.getPlugins returns for the applet activity.
 */
object FinPluginClient {

    /**
     * Created once with the object; every getPlugins call still builds new plugins.
     */
    val pluginManager = PluginManager()

    class PluginManager {
        // The list's order is the registration order; each plugin is bound to the activity given.
        fun getPlugins(activity: Activity): List<IApi> =
            listOf(LocationPlugin(activity), RecordManagerPlugin(activity), AudioRecordPlugin(activity))
    }
}
