package com.syvonix.lib.applet.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A bridge event: the API name, its JSON parameters and the id its answer goes back under.
 */
public class Event {

    private final String name;
    private final String params;
    private final String callbackId;

    public Event(String name, String params, String callbackId) {
        this.name = name;
        this.params = params;
        this.callbackId = callbackId;
    }

    public String getName() {
        return name;
    }

    public String getParams() {
        return params;
    }

    /** The parameters as a JSON object; empty when they are missing or not an object. */
    public JSONObject getParam() {
        // Null, empty, invalid JSON or a non-object such as an array all give an empty object.
        if (params == null || params.isEmpty()) {
            return new JSONObject();
        }
        // The text is parsed on every call, so changes to the returned object are not kept.
        try {
            return new JSONObject(params);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public String getCallbackId() {
        return callbackId;
    }
}
