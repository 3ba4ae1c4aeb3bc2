/*
 * Builds the errMsg JSON that api callbacks return, in the form "<api>:ok" or "<api>:fail ...", as
 * a JSONObject or a String. It also adds ICallback extensions that send specific failures through
 * fail, which wraps the message and calls onFail.
 */
@file:JvmName("CallbackHandlerKt")

package com.syvonix.lib.applet.api

import android.Manifest
import com.syvonix.lib.applet.modules.domain.DomainCheckResult
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONException
import org.json.JSONObject

fun ICallback.apiUnimplemented(apiName: String) {
    fail("$apiName:fail 该api未实现")
}

fun ICallback.disableAuthorized(apiName: String) {
    fail("$apiName:fail unauthorized disableauthorized SDK被禁止了主动发起运行时权限申请")
}

@Throws(JSONException::class)
fun apiMsg(failMsg: String): JSONObject {
    return JSONObject().put("errMsg", failMsg)
}

fun apiFail(apiName: String): JSONObject {
    return JSONObject().put("errMsg", "$apiName:fail")
}

fun apiFail(apiName: String, failMsg: String): JSONObject {
    return JSONObject().put("errMsg", "$apiName:fail $failMsg")
}

@Throws(JSONException::class)
fun apiFailString(apiName: String): String {
    return JSONObject().put("errMsg", "$apiName:fail").toString()
}

fun apiFailString(apiName: String, failMsg: String): String {
    return JSONObject().put("errMsg", "$apiName:fail $failMsg").toString()
}

fun apiOk(apiName: String): JSONObject {
    return JSONObject().put("errMsg", "$apiName:ok")
}

fun apiOkString(apiName: String): String {
    return JSONObject().put("errMsg", "$apiName:ok").toString()
}

fun ICallback.disabled(apiName: String) {
    fail("$apiName:fail disabled")
}

/**
 * Every failure helper here goes through this function. A JSONException from put is only printed,
 * and onFail still runs with whatever json holds.
 */
fun ICallback.fail(errMsg: String) {
    val json = JSONObject()
    try {
        json.put("errMsg", errMsg)
    } catch (e: JSONException) {
        e.printStackTrace()
    }
    onFail(json)
}

/**
 * If the result is neither blacklisted nor outside the domain list, no fail is sent and the
 * callback stays uncalled.
 */
fun ICallback.illegalDomain(apiName: String, checkResult: DomainCheckResult) {
    if (checkResult.isBlacklisted()) {
        fail("$apiName:fail url in blacklist")
    } else if (checkResult.isNotInDomainList()) {
        fail("$apiName:fail url not in domain list")
    }
}

fun ICallback.invalidScope(apiName: String) {
    fail("$apiName:fail invalid scope")
}

/**
 * @param deniedPermissions 拒绝的权限列表
 */
@JvmOverloads
fun ICallback.unauthorized(apiName: String, deniedPermissions: Array<String>? = null) {
    // Builds a list of readable reasons joined by "、". For example, [FINE, COARSE, CAMERA] becomes
    // "获取位置信息、相机", giving "用户未授予获取位置信息、相机权限".
    val permissionReason = StringBuilder()
    (deniedPermissions?.toMutableList() ?: mutableListOf()).apply {
        // Fine and coarse location map to the same reason, so when both are denied, fine is
        // dropped to avoid listing that reason twice.
        if (contains(Manifest.permission.ACCESS_FINE_LOCATION) && contains(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            remove(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }.map {
        // Permissions not listed here add nothing; map is used only for its append side effects.
        when (it) {
            Manifest.permission.ACCESS_COARSE_LOCATION -> permissionReason.append("获取位置信息").append("、")
            Manifest.permission.ACCESS_FINE_LOCATION -> permissionReason.append("获取位置信息").append("、")
            Manifest.permission.READ_EXTERNAL_STORAGE -> permissionReason.append("读取外部存储").append("、")
            Manifest.permission.WRITE_EXTERNAL_STORAGE -> permissionReason.append("读写外部存储").append("、")
            Manifest.permission.CAMERA -> permissionReason.append("相机").append("、")
            Manifest.permission.RECORD_AUDIO -> permissionReason.append("录制音频").append("、")
            Manifest.permission.VIBRATE -> permissionReason.append("震动").append("、")
        }
    }

    // Each reason ends with "、", so the trailing one is removed. When no permission matched, the
    // plain unauthorized message is sent instead.
    if (permissionReason.isNotEmpty() && permissionReason.last() == '、') {
        permissionReason.deleteAt(permissionReason.lastIndex)
    }
    if (permissionReason.isNotEmpty()) {
        fail("$apiName:fail unauthorized 用户未授予${permissionReason}权限")
    } else {
        fail("$apiName:fail unauthorized")
    }
}

fun ICallback.authDeny(apiName: String) {
    fail("$apiName:fail auth deny")
}
