/*
 * Generic contract for the custom native views that NativeViewManager registers by type string. An
 * implementation creates its View from ShowNativeViewParams and an EventChannel for pushing named
 * events back. It later updates or destroys that View, and runs tasks described by
 * InvokeNativeViewTaskParams, answering through ICallback.
 */
package com.syvonix.lib.applet.interfaces

import android.content.Context
import android.view.View
import com.syvonix.lib.applet.model.InvokeNativeViewTaskParams
import com.syvonix.lib.applet.model.ShowNativeViewParams

interface INativeView {
    interface ICallback {
        fun onSuccess(data: Map<String, Any?>)
        fun onFail(data: Map<String, Any?>)
    }

    /**
     * send pushes a named event with a detail map and is not tied to a single request, unlike
     * ICallback.
     */
    interface EventChannel {
        fun send(eventName: String, detail: Map<String, Any?>)
    }

    @Throws(
        ClassNotFoundException::class,
        IllegalAccessException::class,
        InstantiationException::class
    )
    fun onCreateView(
        context: Context,
        params: ShowNativeViewParams,
        eventChannel: EventChannel,
    ): View

    fun onUpdateView(
        context: Context,
        params: ShowNativeViewParams,
        view: View
    )

    fun onDestroyView(context: Context, nativeViewId: String, view: View)

    fun onInvokeNativeViewTask(
        context: Context,
        invokeNativeViewTaskParams: InvokeNativeViewTaskParams,
        nativeView: View,
        callback: ICallback
    )
}
