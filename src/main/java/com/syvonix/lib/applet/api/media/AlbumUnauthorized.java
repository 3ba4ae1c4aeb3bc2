/*
 * Handles album permissions the user refused by passing their names, with the listener's callback
 * and event, to CallbackHandlerKt.unauthorized, so the caller gets the failure.
 */
package com.syvonix.lib.applet.api.media;

import com.syvonix.lib.applet.api.CallbackHandlerKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

class AlbumUnauthorized implements Function1<String[], Unit> {
    final VideoSourceListener listener;

    AlbumUnauthorized(VideoSourceListener listener) {
        this.listener = listener;
    }

    @Override
    public Unit invoke(String[] noAuthorizePermissions) {
        CallbackHandlerKt.unauthorized(listener.callback, listener.event, noAuthorizePermissions);
        return null;
    }
}
