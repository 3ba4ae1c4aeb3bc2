/*
 * Keeps a map from API name to the IApi that handles it. Registering adds one entry per non-blank
 * name the API reports, so a later API with the same name replaces the earlier handler.
 * Unregistering removes names without checking which instance holds them.
 */
package com.syvonix.lib.applet.handler

import com.syvonix.lib.applet.interfaces.IApi
import com.syvonix.lib.applet.sdk.api.IExtensionApiManager

/**
 * 外部注册的api将储存在这里
 * @property apiMap key为api名称，比如chooseImage。value为IApi的实例
 */
class ApiRegistry : IExtensionApiManager {

    private val apiMap: MutableMap<String, IApi> by lazy { mutableMapOf<String, IApi>() }

    /**
     * Returns the backing map itself rather than a copy, so later registrations and removals show
     * through it.
     */
    override fun getRegisteredApis(): Map<String, IApi> = apiMap

    override fun registerApi(api: IApi) {
        val apis = api.apis()
        if (apis.isNullOrEmpty()) {
            return
        }
        apis.forEach {
            // Null and blank names are skipped, so an API reporting only such names adds nothing.
            if (it != null && it.isNotBlank()) {
                apiMap[it] = api
            }
        }
    }

    override fun registerApis(apiList: List<IApi>) {
        if (apiList.isEmpty()) {
            return
        }
        apiList.forEach {
            registerApi(it)
        }
    }

    override fun unregisterApi(api: IApi) {
        if (apiMap.isEmpty()) {
            return
        }

        val apis = api.apis()
        if (apis.isNullOrEmpty()) {
            return
        }
        apis.forEach {
            // Removes by name alone, so unregistering one API also drops a name that another API
            // has since taken over.
            apiMap.remove(it)
        }
    }

    override fun unregisterApis(apiList: List<IApi>) {
        if (apiMap.isEmpty()) {
            return
        }
        apiList.forEach {
            unregisterApi(it)
        }
    }

}
