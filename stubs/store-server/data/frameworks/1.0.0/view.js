// Store-server stand-in: the JS framework's page bridge. It defines the FinChatJSBridge globals
// that native code calls and tells native code the page is loaded.
var callbacks = {};
var lastId = 0;
window.FinChatJSBridge = {
  invoke: function (event, params, callback) {
    var id = String(++lastId);
    callbacks[id] = callback;
    return FinChatJSCore.invokeHandler(event, JSON.stringify(params || {}), id);
  },
  publish: function (event, params) {
    FinChatJSCore.publishHandler(event, JSON.stringify(params || {}), '[]');
  },
  invokeCallbackHandler: function (id, result) {
    var callback = callbacks[id];
    delete callbacks[id];
    if (callback) callback(result);
  },
  webInvokeCallbackHandler: function (id, result) {
    FinChatJSBridge.invokeCallbackHandler(id, result);
  },
  subscribeHandler: function (event, params, webViewId) {
    document.dispatchEvent(new CustomEvent(event, {detail: params}));
  }
};
FinChatJSBridge.publish('custom_event_DOMContentLoaded', {});
