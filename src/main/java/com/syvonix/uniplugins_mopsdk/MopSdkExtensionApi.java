package com.syvonix.uniplugins_mopsdk;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.syvonix.lib.applet.interfaces.IApi;
import com.syvonix.lib.applet.interfaces.ICallback;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/**
 * An extension API registered from JS: each applet call of its one name keeps the applet's callback
 * under a key and hands the event, its parameters and that key to the JS callback, which answers
 * through MopSdkModule.onSuccess / onFail with the key.
 */
public class MopSdkExtensionApi implements IApi {

    private final String name;
    private final UniJSCallback callback;

    public MopSdkExtensionApi(Context context, String name, UniJSCallback callback) {
        this.name = name;
        this.callback = callback;
    }

    @Override
    public String[] apis() {
        return new String[]{name};
    }

    @Override
    public void invoke(String event, org.json.JSONObject param, ICallback iCallback) {
        JSONObject paramObj = new JSONObject();
        paramObj.put("key", MopSdkModule.addExtensionCallBack(iCallback));
        paramObj.put("event", event);
        paramObj.put("params", param == null ? null : JSONObject.parseObject(param.toString()));
        callback.invokeAndKeepAlive(paramObj);
    }
}
