/*
 * Exposes the applet SDK to uni-app JavaScript as a module. initialize turns the JS options into a
 * FinAppConfig, starts FinAppClient, and installs an IAppletHandler whose answers come from this
 * module's fields, which the set* methods fill later. Most other methods forward their arguments
 * to the IAppletApiManager singleton and report results through UniJSCallback objects. When the
 * SDK needs an answer from JS (phone number, avatar, menu click), the native callback is parked in
 * a static map under a random key. The key goes to JS, and JS sends it back through onSuccess or
 * onFail to finish the call.
 */
package com.syvonix.uniplugins_mopsdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.syvonix.lib.applet.client.FinAppClient;
import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.client.FinStoreConfig;
import com.syvonix.lib.applet.db.entity.FinApplet;
import com.syvonix.lib.applet.interfaces.FinCallback;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.page.view.moremenu.MoreMenuItem;
import com.syvonix.lib.applet.rest.model.GrayAppletVersionConfig;
import com.syvonix.lib.applet.sdk.api.IAppletApiManager;
import com.syvonix.lib.applet.sdk.api.IAppletHandler;
import com.syvonix.lib.applet.sdk.api.IAppletLifecycleCallback;
import com.syvonix.lib.applet.sdk.api.IExtensionApiManager;
import com.syvonix.lib.applet.sdk.api.IExtensionWebApiManager;
import com.syvonix.lib.applet.sdk.model.SearchAppletRequest;
import com.syvonix.lib.applet.sdk.model.SearchAppletResponse;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Each module instance keeps its own handler state and JS callbacks; only callbackMap is shared
 * across instances.
 */
public class MopSdkModule extends UniModule {



    /**
     * Pending native callbacks, keyed by UUID strings from addExtensionCallBack. onSuccess and
     * onFail act only on values that are ICallback or IAppletHandler.IAppletCallback. Because the
     * map is static, a key issued through one module instance can be answered through another.
     */
    private static Map<String, Object> callbackMap = new HashMap<String, Object>();

    /**
     * The handler's getGrayAppletVersionConfigs returns this list as it is, for every appId; it
     * stays null until setGrayAppletVersionConfigs succeeds.
     */
    private List<GrayAppletVersionConfig> grayAppletVersionConfigs = null;

    /**
     * Called with the appId whenever the handler reports a navigation-bar close click; while it is
     * null, clicks are not forwarded to JS.
     */
    private UniJSCallback onCloseButtonClicked = null;

    /**
     * JS callbacks for the handler's getPhoneNumber and chooseAvatar; while either is null, that
     * request parks no key and the SDK's IAppletCallback gets no answer.
     */
    private UniJSCallback onGetPhoneNumber = null;
    private UniJSCallback onChooseAvatar = null;

    /**
     * Menu items handed to the SDK for every applet, and the JS callback told about clicks on
     * them; setRegisteredMoreMenuItems sets both in one call.
     */
    private List<MoreMenuItem> registeredMoreMenuItems = null;
    private UniJSCallback onRegisteredMoreMenuItemClicked = null;

    /**
     * Returned by the handler's getUserInfo; null until setUserInfo parses an object.
     */
    private Map<String, String> userInfo = null;

    /**
     * Builds the SDK config from the JS options, starts the SDK and installs the handler,
     * reporting through onSuccess or onFail. An option that cannot be handled, such as a colour
     * that is not hex, leaves the config null and sends onFail {code:"fail"} before init runs. An
     * exception outside that inner handling, such as the context not being an Activity, reaches
     * the outer catch and sends onFail {code:"error"}. Errors reported later by the SDK arrive as
     * {code, msg} with a numeric code.
     */
    @UniJSMethod(uiThread = false)
    public void initialize(JSONObject options, UniJSCallback onSuccess, UniJSCallback onFail) {
        try {
            // When this call runs in the SDK's applet process, the method ends here and neither
            // onSuccess nor onFail is called.
            if(FinAppClient.INSTANCE.isFinAppProcess(getApplication())){
                return;
            }
            // builder stays null if parsing fails before it is assigned. The store step below runs
            // only when finAppConfig was built, and that can only happen after builder was set.
            FinAppConfig.Builder builder = null;
            FinAppConfig finAppConfig;
            try {
                // 判断配置参数
                String apiServer = options.getString("apiServer");
                // An absent or empty apiServer falls back to apmServer, so options that set only
                // apmServer still yield an API URL from that value.
                String apmServer = options.getString("apmServer");
                if(apiServer == null || "".equals(apiServer)){
                    apiServer = apmServer;
                }
                // Colour values arrive as hex strings and are rewritten in place inside options.
                // This has to happen before options is serialized for the builder parse, so that
                // the builder receives ints.
                JSONObject uiConfig = options.getJSONObject("uiConfig");
                if(uiConfig != null){
                    JSONObject capsuleConfig = uiConfig.getJSONObject("capsuleConfig");
                    if(capsuleConfig != null){
                        String capsuleBgLightColor = capsuleConfig.getString("capsuleBgLightColor");
                        // The raw colour entry is removed first, so the original string never
                        // reaches the builder parse below; a non-empty hex value goes back in as
                        // its number.
                        capsuleConfig.remove("capsuleBgLightColor");
                        // An empty or missing value leaves the key removed, so the builder sees no
                        // value for that colour.
                        if(capsuleBgLightColor != null && !"".equals(capsuleBgLightColor)) {
                            // parseUnsignedInt accepts the full 32-bit range: "FF000000" becomes
                            // the int -16777216, where parseInt would throw. A "#" prefix or any
                            // non-hex character throws instead, which jumps to the inner catch and
                            // leaves finAppConfig null.
                            capsuleConfig.put("capsuleBgLightColor", Integer.parseUnsignedInt(capsuleBgLightColor, 16));
                        }
                        String capsuleBgDarkColor = capsuleConfig.getString("capsuleBgDarkColor");
                        capsuleConfig.remove("capsuleBgDarkColor");
                        if(capsuleBgDarkColor != null && !"".equals(capsuleBgDarkColor)) {
                            capsuleConfig.put("capsuleBgDarkColor", Integer.parseUnsignedInt(capsuleBgDarkColor, 16));
                        }
                        String capsuleBorderLightColor = capsuleConfig.getString("capsuleBorderLightColor");
                        capsuleConfig.remove("capsuleBorderLightColor");
                        if(capsuleBorderLightColor != null && !"".equals(capsuleBorderLightColor)) {
                            capsuleConfig.put("capsuleBorderLightColor", Integer.parseUnsignedInt(capsuleBorderLightColor, 16));
                        }
                        String capsuleBorderDarkColor = capsuleConfig.getString("capsuleBorderDarkColor");
                        capsuleConfig.remove("capsuleBorderDarkColor");
                        if(capsuleBorderDarkColor != null && !"".equals(capsuleBorderDarkColor)) {
                            capsuleConfig.put("capsuleBorderDarkColor", Integer.parseUnsignedInt(capsuleBorderDarkColor, 16));
                        }
                        String capsuleDividerLightColor = capsuleConfig.getString("capsuleDividerLightColor");
                        capsuleConfig.remove("capsuleDividerLightColor");
                        if(capsuleDividerLightColor != null && !"".equals(capsuleDividerLightColor)) {
                            capsuleConfig.put("capsuleDividerLightColor", Integer.parseUnsignedInt(capsuleDividerLightColor, 16));
                        }
                        String capsuleDividerDarkColor = capsuleConfig.getString("capsuleDividerDarkColor");
                        capsuleConfig.remove("capsuleDividerDarkColor");
                        if(capsuleDividerDarkColor != null && !"".equals(capsuleDividerDarkColor)) {
                            capsuleConfig.put("capsuleDividerDarkColor", Integer.parseUnsignedInt(capsuleDividerDarkColor, 16));
                        }
                    }
                    // Same remove-then-put handling as the capsule colours, applied to the home
                    // button config.
                    JSONObject navHomeConfig = uiConfig.getJSONObject("navHomeConfig");
                    if(navHomeConfig != null){
                        String borderLightColor = navHomeConfig.getString("borderLightColor");
                        navHomeConfig.remove("borderLightColor");
                        if(borderLightColor != null && !"".equals(borderLightColor)) {
                            navHomeConfig.put("borderLightColor", Integer.parseUnsignedInt(borderLightColor, 16));
                        }
                        String borderDarkColor = navHomeConfig.getString("borderDarkColor");
                        navHomeConfig.remove("borderDarkColor");
                        if(borderDarkColor != null && !"".equals(borderDarkColor)) {
                            navHomeConfig.put("borderDarkColor", Integer.parseUnsignedInt(borderDarkColor, 16));
                        }
                        String bgLightColor = navHomeConfig.getString("bgLightColor");
                        navHomeConfig.remove("bgLightColor");
                        if(bgLightColor != null && !"".equals(bgLightColor)) {
                            navHomeConfig.put("bgLightColor", Integer.parseUnsignedInt(bgLightColor, 16));
                        }
                        String bgDarkColor = navHomeConfig.getString("bgDarkColor");
                        navHomeConfig.remove("bgDarkColor");
                        if(bgDarkColor != null && !"".equals(bgDarkColor)) {
                            navHomeConfig.put("bgDarkColor", Integer.parseUnsignedInt(bgDarkColor, 16));
                        }
                    }
                }
                // fastjson builds the Builder from the whole options object, including the nested
                // uiConfig with its converted colour ints.
                builder = JSONObject.parseObject(options.toJSONString(), FinAppConfig.Builder.class);
                // Only an apiServer that starts with http or https overrides the parsed apiUrl.
                // Any other value, for example a bare host name, leaves whatever the parse set.
                if(apiServer != null && (apiServer.startsWith("https") || apiServer.startsWith("http"))){
                    builder.setApiUrl(apiServer);
                }
                finAppConfig = builder.build();
            } catch (Exception ep) {
                // Any exception during option handling ends here with a null config, which the
                // configured flag then reports.
                finAppConfig = null;
            }
            // Becomes true only when a config exists and the store step did not throw.
            boolean configured = false;
            if(finAppConfig != null) {
                // 未配置store参数时，用基础配置生成一个
                try{
                    // With no store configs given, one is derived from the base key, secret, URLs,
                    // prefix, fingerprint and encryption type. The config is then rebuilt from the
                    // same builder so that it includes this store.
                    if(finAppConfig.getFinStoreConfigs() == null || finAppConfig.getFinStoreConfigs().isEmpty()){
                        // A missing encryptServerData flag ends up as false in the store config.
                        Boolean boo = options.getBooleanValue("encryptServerData");
                        List<FinStoreConfig> finStoreConfigs = new ArrayList<FinStoreConfig>();
                        FinStoreConfig finStoreConfig = new FinStoreConfig(finAppConfig.getSdkKey(),finAppConfig.getSdkSecret(),
                                finAppConfig.getApiUrl(), finAppConfig.getApmServer(), finAppConfig.getApiPrefix(),
                                finAppConfig.getSdkFingerprint(), finAppConfig.getEncryptionType(),
                                boo == null? false: boo);
                        finStoreConfigs.add(finStoreConfig);
                        builder.setFinStoreConfigs(finStoreConfigs);
                        finAppConfig = builder.build();
                    }
                    configured = true;
                }catch (Exception ets){
                }
            }
            // 参数有误时先回调失败，之后仍继续执行初始化
            if(!configured) {
                JSONObject failResult = new JSONObject();
                failResult.put("code", "fail");
                failResult.put("msg", "初始化参数错误");
                if(onFail != null) {
                    onFail.invoke(failResult);
                }
            }

            // SDK初始化
            FinAppClient.INSTANCE.init(getApplication(), finAppConfig, new FinCallback<Object>() {
                @Override
                public void onSuccess(Object o) {
                    // The SDK's success object is passed to JS unchanged.
                    if(onSuccess != null) {
                        onSuccess.invoke(o);
                    }
                }

                @Override
                public void onError(int code, String message) {
                    // SDK errors use the same {code, msg} keys as the config failure, but with the
                    // SDK's numeric code.
                    JSONObject errorObject = new JSONObject();
                    errorObject.put("code", code);
                    errorObject.put("msg", message);
                    if(onFail != null){
                        onFail.invoke(errorObject);
                    }
                }

                // Progress events from init are not forwarded to JS.
                @Override
                public void onProgress(int status, String info) {

                }
            });

            // Each handler method reads this module's fields when the SDK calls it, so values set
            // through the set* methods after initialize take effect without reinstalling the
            // handler.
            FinAppClient.INSTANCE.getAppletApiManager().setAppletHandler(new IAppletHandler() {
                @Override
                public List<GrayAppletVersionConfig> getGrayAppletVersionConfigs(String appId) {
                    return grayAppletVersionConfigs;
                }

                @Override
                public List<MoreMenuItem> getRegisteredMoreMenuItems(String appId) {
                    return registeredMoreMenuItems;
                }

                @Override
                public void onRegisteredMoreMenuItemClicked(String appId, String path, String menuItemId, String appInfo, Bitmap bitmap, IAppletCallback iAppletCallback) {
                    if(onRegisteredMoreMenuItemClicked != null){
                        // The click is answered later: JS receives the key and must call onSuccess
                        // or onFail with it to resolve iAppletCallback. The bitmap is not sent to
                        // JS.
                        String key = MopSdkModule.addExtensionCallBack(iAppletCallback);
                        JSONObject paramObj = new JSONObject();
                        paramObj.put("key", key);
                        paramObj.put("appId", appId);
                        paramObj.put("path", path);
                        paramObj.put("menuItemId", menuItemId);
                        paramObj.put("appInfo", appInfo);
                        // invokeAndKeepAlive keeps the JS callback usable for later clicks,
                        // whereas invoke is one-shot.
                        onRegisteredMoreMenuItemClicked.invokeAndKeepAlive(paramObj);
                    }
                }

                @Override
                public void onNavigationBarCloseButtonClicked(String appId) {
                    if(onCloseButtonClicked != null){
                        // Kept alive so that every close click on any applet reaches the same JS
                        // callback.
                        onCloseButtonClicked.invokeAndKeepAlive(appId);
                    }
                }

                @Override
                public void shareAppMessage(String params, Bitmap bitmap, IAppletCallback iAppletCallback) {

                }

                @Override
                public void getPhoneNumber(IAppletCallback iAppletCallback) {
                    if(onGetPhoneNumber != null){
                        JSONObject paramObj = new JSONObject();
                        // The key of the stored applet callback is the only data: JS answers with
                        // it through onSuccess / onFail.
                        paramObj.put("key", MopSdkModule.addExtensionCallBack(iAppletCallback));
                        onGetPhoneNumber.invokeAndKeepAlive(paramObj);
                    }
                }

                @Override
                public void chooseAvatar(IAppletCallback iAppletCallback) {
                    if(onChooseAvatar != null){
                        JSONObject paramObj = new JSONObject();
                        paramObj.put("key", MopSdkModule.addExtensionCallBack(iAppletCallback));
                        onChooseAvatar.invokeAndKeepAlive(paramObj);
                    }
                }

                @Override
                public boolean contact(org.json.JSONObject jsonObject) {
                    return false;
                }

                @Override
                public Map<String, String> getUserInfo() {
                    // Read at call time, so whatever the last setUserInfo stored is what the SDK
                    // sees, or null if it was never called.
                    return userInfo;
                }

                @Override
                public boolean feedback(Bundle bundle) {
                    return false;
                }

                @Override
                public boolean launchApp(String extraData) {
                    return false;
                }

            });
        } catch (Exception e) {
            // Any exception not caught earlier, including one from init or from installing the
            // handler, ends up here as {code:"error"}.
            e.printStackTrace();
            JSONObject errorResult = new JSONObject();
            errorResult.put("code", "error");
            errorResult.put("msg", "初始化异常");
            if(onFail != null) {
                onFail.invoke(errorResult);
            }
        }

    }

    /**
     * Replaces the whole gray-release list with the parsed array. On a parse failure or a null
     * array, the previous list stays and onFail gets the plain string "fail".
     */
    @UniJSMethod(uiThread = false)
    public void setGrayAppletVersionConfigs(JSONArray options, UniJSCallback onSuccess, UniJSCallback onFail) {
        try {
            grayAppletVersionConfigs = JSONObject.parseArray(options.toJSONString(), GrayAppletVersionConfig.class);
            if (onSuccess != null) {
                onSuccess.invoke("success");
            }
        } catch (Exception e) {
            if (onFail != null) {
                onFail.invoke("fail");
            }
        }
    }

    /**
     * Stores the JS callback for close clicks; passing null stops forwarding.
     */
    @UniJSMethod(uiThread = false)
    public void setNavigationBarCloseButtonClicked(UniJSCallback onCloseButtonClicked) {
        this.onCloseButtonClicked = onCloseButtonClicked;
    }

    /**
     * Replaces userInfo with options read as a string-to-string map and answers {code:"success"}.
     * On failure, the previous map is kept and onFail gets {code:"fail"}.
     */
    @UniJSMethod(uiThread = false)
    public void setUserInfo(JSONObject options, UniJSCallback onSuccess, UniJSCallback onFail) {
        try {
            userInfo = JSONObject.parseObject(options.toJSONString(), new TypeReference<Map<String, String>>(){});
            if (onSuccess != null) {
                JSONObject result = new JSONObject();
                result.put("code", "success");
                if(onSuccess != null) {
                    onSuccess.invoke(result);
                }
            }
        } catch (Exception e) {
            if (onFail != null) {
                JSONObject result = new JSONObject();
                result.put("code", "fail");
                if(onFail != null) {
                    onFail.invoke(result);
                }
            }
        }
    }

    /**
     * Later chooseAvatar requests from the SDK go to this callback, each carrying a fresh key.
     */
    @UniJSMethod(uiThread = false)
    public void setChooseAvatar(UniJSCallback onChooseAvatar) {
        this.onChooseAvatar = onChooseAvatar;
    }

    /**
     * Later getPhoneNumber requests from the SDK go to this callback, each carrying a fresh key.
     */
    @UniJSMethod(uiThread = false)
    public void setGetPhoneNumber(UniJSCallback onGetPhoneNumber) {
        this.onGetPhoneNumber = onGetPhoneNumber;
    }

    /**
     * A parse failure or a null array keeps the previous item list, but the click callback is
     * replaced either way. In that case, clicks on the old items go to the new callback.
     */
    @UniJSMethod(uiThread = false)
    public void setRegisteredMoreMenuItems(JSONArray menuItems, UniJSCallback onRegisteredMoreMenuItemClicked) {
        try {
            registeredMoreMenuItems = JSONObject.parseArray(menuItems.toJSONString(), MoreMenuItem.class);
        }catch (Exception e)
        {

        }
        this.onRegisteredMoreMenuItemClicked = onRegisteredMoreMenuItemClicked;
    }

    /**
     * Installs one lifecycle listener. It forwards each event as {appId} and failures as {appId,
     * code}; a null JS callback skips that event. Each callback is kept alive because it fires
     * once per event of every applet.
     */
    @UniJSMethod(uiThread = false)
    public void setAppletLifecycleCallback(UniJSCallback onInitComplete, UniJSCallback onFailure,
                                           UniJSCallback onCreate, UniJSCallback onStart, UniJSCallback onResume,
                                           UniJSCallback onPause, UniJSCallback onStop, UniJSCallback onDestroy) {
        getApi().setAppletLifecycleCallback(new IAppletLifecycleCallback() {
            @Override
            public void onInitComplete(String appId) {
                JSONObject paramObj = new JSONObject();
                paramObj.put("appId", appId);
                if(onInitComplete != null){
                    onInitComplete.invokeAndKeepAlive(paramObj);
                }
            }

            @Override
            public void onCreate(String appId) {
                JSONObject paramObj = new JSONObject();
                paramObj.put("appId", appId);
                if(onCreate != null){
                    onCreate.invokeAndKeepAlive(paramObj);
                }
            }

            @Override
            public void onStart(String appId) {
                JSONObject paramObj = new JSONObject();
                paramObj.put("appId", appId);
                if(onStart != null){
                    onStart.invokeAndKeepAlive(paramObj);
                }
            }

            @Override
            public void onResume(String appId) {
                JSONObject paramObj = new JSONObject();
                paramObj.put("appId", appId);
                if(onResume != null){
                    onResume.invokeAndKeepAlive(paramObj);
                }
            }

            @Override
            public void onPause(String appId) {
                JSONObject paramObj = new JSONObject();
                paramObj.put("appId", appId);
                if(onPause != null){
                    onPause.invokeAndKeepAlive(paramObj);
                }
            }

            @Override
            public void onStop(String appId) {
                JSONObject paramObj = new JSONObject();
                paramObj.put("appId", appId);
                if(onStop != null){
                    onStop.invokeAndKeepAlive(paramObj);
                }
            }

            @Override
            public void onDestroy(String appId) {
                JSONObject paramObj = new JSONObject();
                paramObj.put("appId", appId);
                if(onDestroy != null){
                    onDestroy.invokeAndKeepAlive(paramObj);
                }
            }

            @Override
            public void onFailure(String appId, String message) {
                JSONObject paramObj = new JSONObject();
                paramObj.put("appId", appId);
                // JS reads the failure text from the code key of this object.
                paramObj.put("code", message);
                if(onFailure != null){
                    onFailure.invokeAndKeepAlive(paramObj);
                }
            }

        });
    }

    /**
     * Returns the id of the applet that the SDK reports as current, synchronously to JS.
     */
    @UniJSMethod(uiThread = false)
    public String currentAppletId() {
        return getApi().getCurrentAppletId();
    }

    /**
     * Turns FinAppInfo into a JSONObject by serializing it to a string and parsing that string
     * again; any error in this round trip yields null.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject currentApplet() {
        String appId = getApi().getCurrentAppletId();
        FinAppInfo info = getApi().getAppletInfo(appId);
        JSONObject result = null;
        try {
            result = JSONObject.parseObject(JSONObject.toJSONString(info));
        }catch (Exception e){

        }
        return result;
    }

    /**
     * A null or unparsable startParams is dropped and the applet starts with null params. The call
     * itself reports no outcome to JS.
     */
    @UniJSMethod(uiThread = false)
    public void openApplet(String appId, String frameworkVersion, JSONObject startParams, Integer type) {
        FinAppInfo.StartParams startParams_ = null;
        try {
            startParams_ = JSONObject.parseObject(startParams.toJSONString(), FinAppInfo.StartParams.class);
        } catch (Exception e) {

        }
        getApi().startApplet(getContext(), appId, frameworkVersion, type, startParams_);
    }

    /**
     * Starts the applet described by a QR code string. Success sends {code: data}; errors and
     * progress send {code, message}.
     */
    @UniJSMethod(uiThread = false)
    public void openAppletByQrcode(String options, UniJSCallback onSuccess, UniJSCallback onFail, UniJSCallback onProgress) {
        getApi().startAppletByQrcode(getApplication(), options, new FinCallback<String>() {
            @Override
            public void onSuccess(String data) {
                JSONObject result = new JSONObject();
                result.put("code", data);
                if(onSuccess != null){
                    onSuccess.invoke(result);
                }
            }

            @Override
            public void onError(int code, String error) {
                JSONObject result = new JSONObject();
                result.put("code", code);
                result.put("message", error);
                if(onFail != null){
                    onFail.invoke(result);
                }
            }

            @Override
            public void onProgress(int status, String info) {
                JSONObject result = new JSONObject();
                result.put("code", status);
                result.put("message", info);
                if(onProgress != null){
                    onProgress.invoke(result);
                }
            }
        });
    }

    /**
     * Unlike the other methods, this runs on the UI thread. A request that fails to parse, or any
     * exception while starting the search, is swallowed and no callback fires. Results are kept
     * alive and the response object is passed to JS as it is.
     */
    @UniJSMethod(uiThread = true)
    public void seachApplets(JSONObject searchAppletRequest, UniJSCallback onSuccess, UniJSCallback onFail, UniJSCallback onProgress){
        try {
            SearchAppletRequest request = JSONObject.parseObject(searchAppletRequest.toJSONString(), SearchAppletRequest.class);
            getApi().searchApplet(request, new FinCallback<SearchAppletResponse>() {
                @Override
                public void onSuccess(SearchAppletResponse searchAppletResponse) {
                    if(onSuccess != null){
                        onSuccess.invokeAndKeepAlive(searchAppletResponse);
                    }
                }

                @Override
                public void onError(int code, String message) {
                    if(onFail != null){
                        JSONObject paramObj = new JSONObject();
                        paramObj.put("code", code);
                        paramObj.put("message", message);
                        onFail.invokeAndKeepAlive(paramObj);
                    }
                }

                @Override
                public void onProgress(int code, String message) {
                    if(onProgress != null){
                        JSONObject paramObj = new JSONObject();
                        paramObj.put("code", code);
                        paramObj.put("message", message);
                        onProgress.invokeAndKeepAlive(paramObj);
                    }
                }
            });
        }catch (Exception e){

        }
    }

    @UniJSMethod(uiThread = false)
    public void closeApplet(String options) {
        // Forwards the string straight to closeApplet with no checks or callback.
        getApi().closeApplet(options);
    }

    @UniJSMethod(uiThread = false)
    public void closeApplets() {
        getApi().closeApplets();
    }

    @UniJSMethod(uiThread = false)
    public void finishRunningApplet(String options) {
        // Forwards the string straight to finishRunningApplet; nothing is reported back to JS.
        getApi().finishRunningApplet(options);
    }

    @UniJSMethod(uiThread = false)
    public void finishAllRunningApplets() {
        getApi().finishAllRunningApplets();
    }

    @UniJSMethod(uiThread = false)
    public void clearApplets() {
        // Forwards to clearApplets; no result is returned or reported.
        getApi().clearApplets();
    }

    @UniJSMethod(uiThread = false)
    public void sendCustomEvent(String appId, JSONObject data) {
        // A null payload is sent as an empty object.
        getApi().sendCustomEvent(appId, data == null ? "{}" : data.toJSONString());
    }

    /**
     * Sends the same payload to each applet in getUsedApplets, one sendCustomEvent per applet id;
     * an empty list sends nothing. With three used applets, data is serialized three times.
     */
    @UniJSMethod(uiThread = false)
    public void sendCustomEventToAll(JSONObject data) {
        List<FinApplet> finApplets = getApi().getUsedApplets();
        for (FinApplet applet: finApplets) {
            String appId = applet.getId();
            sendCustomEvent(appId, data);
        }
    }

    /**
     * Runs an event in a page of the given applet. The raw success string goes to JS as it is,
     * while errors and progress arrive as {code, message}.
     */
    @UniJSMethod(uiThread = false)
    public void callJS(String appId, String event, Integer webviewId, JSONObject param, UniJSCallback onSuccess, UniJSCallback onFail, UniJSCallback onProgress) {
        // A null param becomes an empty object, and a null webviewId page id 0.
        getApi().callJS(appId, event, param == null ? "{}" : param.toJSONString(), webviewId == null ? 0 : webviewId, new FinCallback<String>() {
            @Override
            public void onSuccess(String data) {
                JSONObject result = new JSONObject();
                result.put("code", data);
                if(onSuccess != null){
                    onSuccess.invoke(data);
                }
            }

            @Override
            public void onError(int code, String error) {
                JSONObject result = new JSONObject();
                result.put("code", code);
                result.put("message", error);
                if(onFail != null){
                    onFail.invoke(result);
                }
            }

            @Override
            public void onProgress(int status, String info) {
                JSONObject result = new JSONObject();
                result.put("code", status);
                result.put("message", info);
                if(onProgress != null){
                    onProgress.invoke(result);
                }
            }
        });
    }

    /**
     * Wraps the JS callback in a MopSdkExtensionApi under the given name and registers it with the
     * manager from getExtensionApiManager.
     */
    @UniJSMethod(uiThread = false)
    public void registerExtensionApi(String name, UniJSCallback callback) {
        getExtensionApi().registerApi(new MopSdkExtensionApi(getApplication(), name, callback));
    }

    /**
     * Same wrapping as registerExtensionApi, but registered with the manager from
     * getExtensionWebApiManager.
     */
    @UniJSMethod(uiThread = false)
    public void registerWebExtentionApi(String name, UniJSCallback callback) {
        getWebExtensionApi().registerApi(new MopSdkExtensionApi(getApplication(), name, callback));
    }

    /**
     * JS answer for a parked callback. It looks up the key, converts the fastjson result to an
     * org.json object and calls the success method that matches the callback's type. An unknown or
     * already answered key does nothing; a null result calls nothing but still clears the entry.
     */
    @UniJSMethod(uiThread = false)
    public void onSuccess(String key, JSONObject result) {
        Object callback = callbackMap.get(key);
        if(callback != null){
            if(result != null){
                try {
                    if (callback instanceof ICallback) {
                        ((ICallback) callback).onSuccess(new org.json.JSONObject(result.toJSONString()));
                    }
                    else if (callback instanceof IAppletHandler.IAppletCallback) {
                        ((IAppletHandler.IAppletCallback) callback).onSuccess(new org.json.JSONObject(result.toJSONString()));
                    }
                }catch (Exception e){

                }
            }
            // Cleared after the first answer, so a second onSuccess or onFail with this key finds
            // null and returns. Conversion errors are swallowed but still reach this line.
            callbackMap.put(key, null);
        }
    }
    /**
     * With a result, an ICallback gets it as org.json, while an IAppletCallback gets onFailure()
     * without data. With no result, both get their no-argument failure call. In every case the
     * entry is cleared afterwards.
     */
    @UniJSMethod(uiThread = false)
    public void onFail(String key, JSONObject result) {
        Object callback = callbackMap.get(key);
        if(callback != null){
            if(result != null){
                try {
                    if (callback instanceof ICallback) {
                        ((ICallback) callback).onFail(new org.json.JSONObject(result.toJSONString()));
                    }
                    else if (callback instanceof IAppletHandler.IAppletCallback) {
                        ((IAppletHandler.IAppletCallback) callback).onFailure();
                    }
                }catch (Exception e){

                }
            }else{
                if (callback instanceof ICallback) {
                    ((ICallback) callback).onFail();
                }
                else if (callback instanceof IAppletHandler.IAppletCallback) {
                    ((IAppletHandler.IAppletCallback) callback).onFailure();
                }
            }
            callbackMap.put(key, null);
        }
    }

    /**
     * Context of the uni-app instance this module is attached to.
     */
    private Context getContext() {
        return mUniSDKInstance.getContext();
    }

    /**
     * Requires that context to be an Activity, since the cast throws ClassCastException otherwise.
     * initialize turns that into {code:"error"}, while openAppletByQrcode and the two register
     * methods let it propagate.
     */
    private Application getApplication() {
        return ((Activity) getContext()).getApplication();
    }

    /**
     * Fetched from the FinAppClient singleton on every call rather than cached in a field.
     */
    private IAppletApiManager getApi() {
        return FinAppClient.INSTANCE.getAppletApiManager();
    }

    private IExtensionApiManager getExtensionApi() {
        return FinAppClient.INSTANCE.getExtensionApiManager();
    }

    private IExtensionWebApiManager getWebExtensionApi() {
        return FinAppClient.INSTANCE.getExtensionWebApiManager();
    }

    /**
     * Parks a callback under a fresh random UUID and returns the key. Two phone-number requests in
     * flight get two different keys, so each answer from JS reaches only its own IAppletCallback.
     */
    public static String addExtensionCallBack(Object callback) {
        String key = UUID.randomUUID().toString();
        callbackMap.put(key, callback);
        return key;
    }
}
