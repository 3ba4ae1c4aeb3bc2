package com.syvonix.lib.applet.api;

import android.app.Activity;
import android.content.Intent;

import com.syvonix.lib.applet.interfaces.IBridge;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.model.Event;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers one bridge event: the result carries errMsg "<name>:ok", "<name>:fail" or
 * "<name>:cancel" (a handler's own errMsg is kept) and goes back through dispatch under the
 * event's callback id.
 */
public abstract class BaseCallback implements ICallback {

    private final Event event;
    private final IBridge bridge;

    /** The manager that dispatched the event; set by it before the handler runs. */
    BaseApiManager manager;

    public BaseCallback(Event event, IBridge bridge) {
        this.event = event;
        this.bridge = bridge;
    }

    public Event getEvent() {
        return event;
    }

    /** Sends the result string back over the bridge. */
    public abstract void dispatch(IBridge bridge, String callback, String res);

    /**
     * Every answer path ends here. The pending entry is removed first, so activity results no
     * longer reach an answered call.
     */
    private void answer(JSONObject data, String status) {
        if (manager != null) {
            manager.onAnswered(event);
        }
        if (data == null) {
            data = new JSONObject();
        }
        try {
            // A handler's own errMsg is kept. Otherwise event "vibrateShort" with status "fail"
            // gives "vibrateShort:fail".
            if (!data.has("errMsg")) {
                data.put("errMsg", event.getName() + ":" + status);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // With no bridge the answer is dropped, but the pending entry has already been removed.
        if (bridge != null) {
            dispatch(bridge, event.getCallbackId(), data.toString());
        }
    }

    @Override
    public void onSuccess(JSONObject data) {
        answer(data, "ok");
    }

    @Override
    public void onFail() {
        onFail(null);
    }

    @Override
    public void onFail(JSONObject data) {
        answer(data, "fail");
    }

    @Override
    public void onCancel() {
        onCancel(null);
    }

    @Override
    public void onCancel(JSONObject data) {
        answer(data, "cancel");
    }

    /** Starts the intent from the manager's activity; fails when nothing can handle it. */
    @Override
    public void startActivity(Intent intent) {
        Activity activity = manager != null ? manager.getActivity() : null;
        // resolveActivity avoids an ActivityNotFoundException. With no manager or no matching
        // activity, the call fails instead.
        if (activity != null && intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
        } else {
            onFail();
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        Activity activity = manager != null ? manager.getActivity() : null;
        if (activity != null && intent.resolveActivity(activity.getPackageManager()) != null) {
            // The result comes back only through the manager's onActivityResult, and only to calls
            // still pending.
            activity.startActivityForResult(intent, requestCode);
        } else {
            onFail();
        }
    }
}
