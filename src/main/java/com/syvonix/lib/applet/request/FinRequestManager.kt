/*
 * Collapses calls that share a key into one send. addRequest queues each FinRequest under its key
 * and runs the send lambda only when that key's list was empty. handleSuccess removes the whole
 * list and gives the result to every queued callback, while handleFailure reports the error to the
 * failed request and hands the next queued one to action. Each send must end in handleSuccess or
 * handleFailure, or later adds for that key only queue and never send.
 */
package com.syvonix.lib.applet.request

import com.syvonix.lib.applet.client.FinAppTrace
import java.util.concurrent.ConcurrentHashMap

/**
 * Api请求去重管理类
 *
 */
class FinRequestManager<T> {

    /**
     * Lists are keyed by FinRequest.key; addRequest and handleSuccess lock on this map while
     * touching them.
     */
    private val finRequestCache by lazy { ConcurrentHashMap<String, MutableList<FinRequest<*>>>() }

    fun addRequest(finRequest: FinRequest<T>, request: () -> Unit) {
        val key = finRequest.key
        // The check and the insert happen under one lock, so only the first add for a key sends.
        val send = synchronized(finRequestCache) {
            var finRequests = finRequestCache[finRequest.key]
            if (finRequests == null) {
                finRequests = mutableListOf()
                finRequestCache[key] = finRequests
            }

            // 如果当前请求已经发送，直接将finRequest加入缓存
            finRequests.isEmpty().also { finRequests.add(finRequest) }
        }
        if (send) {
            // 只发送一次请求，等请求成功或者失败
            request()
        }
    }

    fun handleSuccess(key: String, value: T, interval: Long) {
        // The key is removed before notifying, so an addRequest for it during the callbacks
        // starts a fresh call.
        val finRequests = synchronized(finRequestCache) { finRequestCache.remove(key) }
        FinAppTrace.d(TAG, "onRequestWithoutDuplicateSuccess finRequests : $finRequests")
        if (finRequests == null || finRequests.isEmpty()) {
            return
        } else {
            // Callbacks run on the caller's thread in queue order; with 3 waiters and interval
            // 100, this thread is held about 300 ms, since it also sleeps after the last.
            finRequests.forEach { request ->
                (request as FinRequest<T>).callback?.onSuccess(value)
                try {
                    // An interval of zero or less skips the sleep entirely.
                    if (interval > 0) {
                        Thread.sleep(interval)
                    }
                } catch (e : Exception) {
                    e.printStackTrace()
                }
            }
            finRequests.clear()
            FinAppTrace.d(TAG, "onRequestWithoutDuplicateSuccess finRequestCache : $finRequestCache")
        }
    }

    fun handleFailure(
        errorCode: Int,
        error: String,
        finRequest: FinRequest<T>,
        action: (FinRequest<T>) -> Unit
    ) {
        FinAppTrace.d(TAG, "onRequestWithoutDuplicateFailure finRequest : $finRequest")
        // Only the failed request's own callback gets the error; other waiters under the key are
        // not told.
        finRequest.callback?.onError(errorCode, error)
        val key = finRequest.key
        val finRequests = finRequestCache[key]
        FinAppTrace.d(TAG, "onRequestWithoutDuplicateFailure finRequests : $finRequests")
        if (finRequests == null || finRequests.isEmpty()) {
            return
        } else {
            // For a list [A, B, C] where A failed, A is removed, B is taken out and passed to
            // action, and [C] stays queued under the key.
            finRequests.remove(finRequest)
            if (finRequests.isEmpty()) {
                // An emptied list is dropped so the next addRequest for the key sends again.
                finRequestCache.remove(key)
            } else {
                // 发生失败后，删除已经失败的finRequest，再从finRequests中取下一条发送请求
                val nextFinRequest = finRequests.removeAt(0) as FinRequest<T>
                FinAppTrace.d(TAG, "onRequestWithoutDuplicateFailure nextFinRequest : $nextFinRequest")
                action.invoke(nextFinRequest)
            }
        }
    }

    companion object {
        private const val TAG = "FinRequestManager"
    }
}
