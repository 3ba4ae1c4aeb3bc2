/*
 * Maps API names to the IApi object that handles them. registerApi asks each object for its names
 * through apis() and stores one entry per non-blank name, so a later object claiming the same name
 * replaces the earlier one. Unregistering removes every name the object reports, and the list
 * variants loop over the single-object methods.
 */
package com.syvonix.lib.applet.handler

import com.syvonix.lib.applet.interfaces.IApi
import com.syvonix.lib.applet.sdk.api.IExtensionWebApiManager

class WebApiManager : IExtensionWebApiManager {

    /**
     * The backing map is created on first access through the apiMap delegate declared at the
     * bottom of the class.
     */
    private val apiMapLazy = lazy {
        mutableMapOf<String, IApi> ()
    }

    override fun registerApi(api: IApi) {
        val apis = api.apis()
        if (apis.isNullOrEmpty()) {
            return
        }
        apis.forEach {
            if (!it.isNullOrBlank()) {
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
        // An empty map has nothing to remove, so api.apis() is not called at all.
        if (apiMap.isEmpty()) {
            return
        }
        val apis = api.apis()
        if (apis.isNullOrEmpty()) {
            return
        }
        apis.forEach {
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

    override fun getRegisteredApis(): Map<String, IApi> {
        // Returns the live map, not a copy, so later registrations and removals show through it.
        return apiMap
    }

    private val apiMap: MutableMap<String, IApi> by apiMapLazy

}
