/*
 * Exposes the storage calls in callback and "Sync" forms and forwards each one unchanged, with its
 * event name, to a StorageModuleHandler. invoke routes the five callback-based events, and
 * invokeSync routes the five "Sync" events and returns the handler's string result directly. The
 * handler is created lazily on the first storage call and is shared by both paths.
 */
package com.syvonix.lib.applet.api.storage

import android.content.Context

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.ApiHost
import com.syvonix.lib.applet.interfaces.ICallback

import org.json.JSONObject

class StorageApi(context: Context, private val apiListener: ApiHost) : BaseApi(context) {

    /**
     * Created on first access with this API and apiListener. It must be declared before the
     * delegated property, which captures this Lazy while the object is constructed and would
     * otherwise get null.
     */
    private val storageModuleLazy = lazy {
        StorageModuleHandler(context, this, apiListener)
    }

    /**
     * Each name here must be handled by invoke or invokeSync: names ending in "Sync" go to
     * invokeSync, and the rest go to invoke.
     */
    override fun apis(): Array<String> {
        return arrayOf(
            "setStorage",
            "setStorageSync",
            "getStorage",
            "getStorageSync",
            "getStorageInfo",
            "getStorageInfoSync",
            "removeStorage",
            "removeStorageSync",
            "clearStorage",
            "clearStorageSync"
        )
    }

    /**
     * An event not matched here does nothing and never calls the callback.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "setStorage" -> setStorage(event, param, callback)
            "getStorage" -> getStorage(event, param, callback)
            "getStorageInfo" -> getStorageInfo(event, callback)
            "removeStorage" -> removeStorage(event, param, callback)
            "clearStorage" -> clearStorage(event, callback)
        }
    }

    /**
     * Returns null for any event outside the five sync ones, so callers get no result rather than
     * an error.
     */
    override fun invokeSync(event: String, param: JSONObject): String? {
        return when (event) {
            "setStorageSync" -> setStorageSync(event, param)
            "getStorageSync" -> getStorageSync(event, param)
            "getStorageInfoSync" -> getStorageInfoSync(event)
            "removeStorageSync" -> removeStorageSync(event, param)
            "clearStorageSync" -> clearStorageSync(event)
            else -> null
        }
    }

    /**
     * Reads from storageModuleLazy, so the handler is created once and reused by every method
     * below.
     */
    private val storageModuleHandler: StorageModuleHandler by storageModuleLazy

    private fun getStorage(event: String, param: JSONObject, callback: ICallback) {
        storageModuleHandler.getStorage(event, param, callback)
    }

    private fun setStorage(event: String, param: JSONObject, callback: ICallback) {
        storageModuleHandler.setStorage(event, param, callback)
    }

    private fun getStorageSync(event: String, param: JSONObject): String {
        return storageModuleHandler.getStorageSync(event, param)
    }

    private fun setStorageSync(event: String, param: JSONObject): String {
        return storageModuleHandler.setStorageSync(event, param)
    }

    private fun getStorageInfoSync(event: String): String {
        return storageModuleHandler.getStorageInfoSync(event)
    }

    private fun removeStorageSync(event: String, param: JSONObject): String {
        return storageModuleHandler.removeStorageSync(event, param)
    }

    private fun clearStorageSync(event: String): String {
        return storageModuleHandler.clearStorageSync(event)
    }

    private fun getStorageInfo(event: String, callback: ICallback) {
        storageModuleHandler.getStorageInfo(event, callback)
    }

    private fun removeStorage(event: String, param: JSONObject, callback: ICallback) {
        storageModuleHandler.removeStorage(event, param, callback)
    }

    private fun clearStorage(event: String, callback: ICallback) {
        storageModuleHandler.clearStorage(event, callback)
    }
}
