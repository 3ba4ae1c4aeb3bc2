/*
 * Declares the same register, unregister and map lookup operations for IApi objects as
 * IExtensionApiManager, as a distinct interface.
 */
package com.syvonix.lib.applet.sdk.api

import com.syvonix.lib.applet.interfaces.IApi

interface IExtensionWebApiManager {

    fun registerApi(api: IApi)

    fun unregisterApi(api: IApi)

    fun getRegisteredApis(): Map<String, IApi>

    fun registerApis(apis: List<IApi>)

    fun unregisterApis(apis: List<IApi>)
}
