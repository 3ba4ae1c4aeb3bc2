package com.syvonix.lib.applet.api;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.syvonix.lib.applet.interfaces.IApi;

import org.json.JSONObject;

/**
 * Base of every API handler: it keeps the context it was made with and answers no synchronous
 * call unless a handler overrides invokeSync.
 */
public abstract class BaseApi implements IApi {

    /** Posts work back onto the main thread. */
    protected static final Handler HANDLER = new Handler(Looper.getMainLooper());

    private final Context context;

    public BaseApi(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Answers a synchronous call; null means the handler has no synchronous form of the event.
     */
    public String invokeSync(String event, JSONObject param) {
        // Returning null tells the manager that this handler has no synchronous form of the event.
        return null;
    }

    /**
     * Does nothing by default. The manager forwards new intents only to BaseApi handlers.
     */
    public void onNewIntent(Intent intent) {
    }
}
