package com.syvonix.lib.applet.interfaces;

import android.content.Intent;

import org.json.JSONObject;

/**
 * The answer channel of one API call: it ends with success, fail or cancel, and may start an
 * activity on the way.
 */
public interface ICallback {

    void onSuccess(JSONObject data);

    void onFail();

    void onFail(JSONObject data);

    void onCancel();

    void onCancel(JSONObject data);

    void startActivity(Intent intent);

    /**
     * The result reaches the handler through IApi.onActivityResult, together with this
     * requestCode.
     */
    void startActivityForResult(Intent intent, int requestCode);
}
