/*
 * Declares registering and unregistering IApi extensions, singly or by list, and reading them back
 * as a string-keyed map.
 */
package com.syvonix.lib.applet.sdk.api

import com.syvonix.lib.applet.interfaces.IApi

interface IExtensionApiManager {

    fun registerApi(api: IApi)

    fun unregisterApi(api: IApi)

    fun getRegisteredApis(): Map<String, IApi>

    fun registerApis(apis: List<IApi>)

    fun unregisterApis(apis: List<IApi>)
}
