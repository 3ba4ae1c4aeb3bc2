/*
 * Holds one API call's dedup key, its ApiRequest and an optional typed callback, which
 * FinRequestManager groups by key.
 */
package com.syvonix.lib.applet.request

import com.syvonix.lib.applet.network.http.ApiRequest
import com.syvonix.lib.applet.interfaces.FinCallback

/**
 * Api请求封装对象
 *
 */
class FinRequest<T>(val key: String, val request: ApiRequest, val callback: FinCallback<T>? = null) {

    override fun toString(): String {
        return "FinRequest(key='$key', request=$request, callback=$callback)"
    }
}
