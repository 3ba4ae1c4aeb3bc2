package com.syvonix.lib.applet.interfaces;

/**
 * The JavaScript bridge: calls from the service layer (invoke, publish, callback) and from web
 * content (webInvoke, webPublish, webCallback).
 */
public interface IBridge {

    /** A synchronous call; an empty result sends the call on as the asynchronous form. */
    String invoke(String event, String params);

    /**
     * The answer is later passed to callback with this same callbackId.
     */
    void invoke(String event, String params, String callbackId);

    void callback(String callbackId, String result);

    void publish(String event, String params, String viewIds);

    /**
     * The web-content counterpart of invoke; its answer goes to webCallback.
     */
    void webInvoke(String event, String params, String callbackId);

    void webCallback(String callbackId, String result);

    void webPublish(String event, String params, String viewIds);
}
