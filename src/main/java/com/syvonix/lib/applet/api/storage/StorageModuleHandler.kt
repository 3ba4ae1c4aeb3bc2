/*
 * Backs the applet storage calls with one SharedPreferences file per applet. Each public pair
 * shares one private worker that returns a JSON result: the callback form passes it to onSuccess
 * or onFail, and the Sync form returns its text unchanged. set checks each write against a 10240
 * KB limit, counted in characters of keys and stored JSON text. get parses that text back into its
 * data and dataType.
 */
package com.syvonix.lib.applet.api.storage

import android.content.Context
import android.content.SharedPreferences
import com.syvonix.lib.applet.api.ApiHost
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppDataSource
import org.json.JSONArray
import org.json.JSONObject

/**
 * The applet's key-value storage: one SharedPreferences file per applet, "<appId>_storage" (the
 * file "<appId>" holds its scopes). Each key holds {"data", "dataType"} as the applet sent them.
 */
class StorageModuleHandler(
    private val context: Context,
    api: BaseApi,
    apiHost: ApiHost
) {

    /**
     * The file is looked up on each access, so the appId current at that moment picks the file.
     */
    private val preferences: SharedPreferences
        get() = context.getSharedPreferences("${FinAppDataSource.appId}_storage", Context.MODE_PRIVATE)

    fun setStorage(event: String, param: JSONObject, callback: ICallback) {
        val result = set(event, param)
        // The outcome is read back from errMsg: a value ending in ":ok" goes to onSuccess,
        // anything else, such as an empty key or an exceeded limit, goes to onFail.
        if (result.getString("errMsg").endsWith(":ok")) callback.onSuccess(result) else callback.onFail(result)
    }

    /**
     * Failures are not split out here; the caller gets the same JSON text and must read errMsg
     * itself.
     */
    fun setStorageSync(event: String, param: JSONObject): String = set(event, param).toString()

    fun getStorage(event: String, param: JSONObject, callback: ICallback) {
        val result = get(event, param)
        if (result.getString("errMsg").endsWith(":ok")) callback.onSuccess(result) else callback.onFail(result)
    }

    fun getStorageSync(event: String, param: JSONObject): String = get(event, param).toString()

    fun getStorageInfo(event: String, callback: ICallback) {
        callback.onSuccess(info(event))
    }

    fun getStorageInfoSync(event: String): String = info(event).toString()

    fun removeStorage(event: String, param: JSONObject, callback: ICallback) {
        // remove has no failure result, so this reports success even when the key was absent.
        callback.onSuccess(remove(event, param))
    }

    fun removeStorageSync(event: String, param: JSONObject): String = remove(event, param).toString()

    fun clearStorage(event: String, callback: ICallback) {
        callback.onSuccess(clear(event))
    }

    fun clearStorageSync(event: String): String = clear(event).toString()

    private fun set(event: String, param: JSONObject): JSONObject {
        // optString gives "" for a missing key, so a missing key and an empty key both fail here.
        val key = param.optString("key")
        if (key.isEmpty()) {
            return apiFail(event, "key is empty")
        }
        val value = JSONObject()
            .put("data", param.opt("data") ?: "")
            .put("dataType", param.optString("dataType", "String"))
        // Projected total in characters: the current total, minus this key's old stored value,
        // plus the key and the new JSON. For example, 100 used, an old value of 30, key "k" and a
        // new value of 40 give 100 - 30 + 1 + 40 = 111, checked against 10240 * 1024.
        val size = usedBytes() - (preferences.getString(key, null)?.length ?: 0) + key.length + value.toString().length
        if (size > LIMIT_SIZE_KB * 1024L) {
            return apiFail(event, "exceed storage max size 10Mb")
        }
        // apply() updates the in-memory map at once and writes to disk in the background, so an
        // immediate get already sees the value.
        preferences.edit().putString(key, value.toString()).apply()
        return apiOk(event)
    }

    private fun get(event: String, param: JSONObject): JSONObject {
        val stored = preferences.getString(param.optString("key"), null)
            ?: return apiFail(event, "data not found")
        // Stored text that is not a JSON object makes this constructor throw JSONException.
        val value = JSONObject(stored)
        return apiOk(event).put("data", value.opt("data")).put("dataType", value.optString("dataType"))
    }

    private fun info(event: String): JSONObject {
        return apiOk(event)
            .put("keys", JSONArray(preferences.all.keys))
            .put("currentSize", Math.ceil(usedBytes() / 1024.0).toLong())
            .put("limitSize", LIMIT_SIZE_KB)
    }

    private fun remove(event: String, param: JSONObject): JSONObject {
        preferences.edit().remove(param.optString("key")).apply()
        return apiOk(event)
    }

    private fun clear(event: String): JSONObject {
        preferences.edit().clear().apply()
        return apiOk(event)
    }

    private fun usedBytes(): Long {
        return preferences.all.entries.sumOf { (it.key.length + (it.value?.toString()?.length ?: 0)).toLong() }
    }

    companion object {
        /** 10 MB, in KB as getStorageInfo reports sizes. */
        private const val LIMIT_SIZE_KB = 10240L
    }
}
