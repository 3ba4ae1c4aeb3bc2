/*
 * Flattens a name-to-api map into a list of distinct, non-null apis in first-seen order; equals
 * decides what counts as a duplicate.
 */
package com.syvonix.lib.applet.api

import com.syvonix.lib.applet.interfaces.IApi

object ApiCollector {

    fun collectDistinct(apiMap: kotlin.collections.Map<String, IApi?>): List<IApi> {
        return mutableListOf<IApi>().also { apis ->
            apiMap.entries.forEach { apiEntry ->
                val api = apiEntry.value
                if (api != null && !apis.contains(api)) {
                    apis.add(api)
                }
            }
        }
    }

}
