/*
 * Runs as the disabled-authorization handler that VideoSourceListener passes for the camera
 * option, forwarding the listener's callback and event to CallbackHandlerKt.disableAuthorized.
 */
package com.syvonix.lib.applet.api.media;

import com.syvonix.lib.applet.api.CallbackHandlerKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

class CameraAuthDisabled implements Function0<Unit> {
    final VideoSourceListener listener;

    CameraAuthDisabled(VideoSourceListener listener) {
        this.listener = listener;
    }

    @Override
    public Unit invoke() {
        CallbackHandlerKt.disableAuthorized(listener.callback, listener.event);
        return null;
    }
}
