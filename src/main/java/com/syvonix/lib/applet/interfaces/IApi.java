package com.syvonix.lib.applet.interfaces;

import android.content.Intent;

import org.json.JSONObject;

/**
 * An API handler: it names the events it serves and answers each through its callback. The
 * lifecycle hooks follow the hosting activity.
 */
public interface IApi {

    /**
     * Each name returned here is an event that invoke may receive.
     */
    String[] apis();

    /**
     * Every call must end through callback with exactly one success, fail or cancel.
     */
    void invoke(String event, JSONObject param, ICallback callback);

    default void onActivityResult(int requestCode, int resultCode, Intent data, ICallback callback) {
    }

    default void onCreate() {
    }

    default void onStart() {
    }

    default void onResume() {
    }

    default void onPause() {
    }

    default void onStop() {
    }

    default void onDestroy() {
    }
}
