/*
 * Contract for registering named api handlers that run with an IFinAppAidlServer receiver, and for
 * reading AppConfig.
 */
package com.syvonix.lib.applet.api

import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.ipc.IFinAppAidlServer

interface ApiHost {

    fun registerHandler(apiName: String, handler: IFinAppAidlServer.() -> Any?)

    fun getAppConfig(): AppConfig?

}
