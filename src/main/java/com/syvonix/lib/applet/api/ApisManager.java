/*
 * Builds the set of native APIs that a mini-program in FinAppHomeActivity can call, and hands each
 * one to BaseApiManager through addApi, addApis or addExtensionApis. registerApis first adds the
 * built-in APIs in a fixed sequence. It then looks for optional plugin modules by reflection, so a
 * missing module only produces a log line or a stack trace. Last, it adds extension APIs supplied
 * by the process client's callback. Several APIs get this manager as a second constructor
 * argument, and NetworkTaskApi is built from the request, upload and download APIs created just
 * before it; results of events go back to the bridge through EventCallback.
 */
package com.syvonix.lib.applet.api;

import android.app.Activity;
import android.content.Context;
import android.content.ServiceConnection;

import com.syvonix.lib.applet.api.misc.AuthApi;
import com.syvonix.lib.applet.api.misc.AuthorizeApi;
import com.syvonix.lib.applet.api.misc.PaymentApi;
import com.syvonix.lib.applet.api.misc.ReportApmMonitorApi;
import com.syvonix.lib.applet.api.bluetooth.BluetoothApi;
import com.syvonix.lib.applet.api.clipboard.ClipboardApi;
import com.syvonix.lib.applet.api.device.DeviceInfoApi;
import com.syvonix.lib.applet.api.ui.KeyboardApi;
import com.syvonix.lib.applet.api.device.NetworkApi;
import com.syvonix.lib.applet.api.device.ScreenApi;
import com.syvonix.lib.applet.api.device.SystemInfoApi;
import com.syvonix.lib.applet.api.device.ToastApi;
import com.syvonix.lib.applet.api.device.VibrateApi;
import com.syvonix.lib.applet.api.general.UiApi;
import com.syvonix.lib.applet.api.hardware.BeaconApi;
import com.syvonix.lib.applet.api.hardware.FormApi;
import com.syvonix.lib.applet.api.hardware.NfcApi;
import com.syvonix.lib.applet.api.hardware.SettingApi;
import com.syvonix.lib.applet.api.hardware.WifiApi;
import com.syvonix.lib.applet.api.input.InputApi;
import com.syvonix.lib.applet.api.media.ChooseImageApi;
import com.syvonix.lib.applet.api.media.ContactApi;
import com.syvonix.lib.applet.api.media.FileApi;
import com.syvonix.lib.applet.api.media.LocationApi;
import com.syvonix.lib.applet.api.media.MediaApi;
import com.syvonix.lib.applet.api.media.PermissionApi;
import com.syvonix.lib.applet.api.media.ScanApi;
import com.syvonix.lib.applet.api.media.SensorApi;
import com.syvonix.lib.applet.api.network.DownloadApi;
import com.syvonix.lib.applet.api.network.NetworkTaskApi;
import com.syvonix.lib.applet.api.network.RequestApi;
import com.syvonix.lib.applet.api.network.UploadApi;
import com.syvonix.lib.applet.api.network.canvas.CanvasApi;
import com.syvonix.lib.applet.api.network.font.FontApi;
import com.syvonix.lib.applet.api.websocket.WebSocketApi;
import com.syvonix.lib.applet.api.storage.StorageApi;
import com.syvonix.lib.applet.api.supervise.SuperviseApi;
import com.syvonix.lib.applet.api.ui.AlertApi;
import com.syvonix.lib.applet.api.ui.ButtonApi;
import com.syvonix.lib.applet.api.ui.CameraApi;
import com.syvonix.lib.applet.api.ui.ImageApi;
import com.syvonix.lib.applet.api.ui.PlayerApi;
import com.syvonix.lib.applet.api.ui.VideoApi;
import com.syvonix.lib.applet.api.view.ViewApi;
import com.syvonix.lib.applet.client.FinAppProcessClient;
import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.config.AppConfig;
import com.syvonix.lib.applet.interfaces.IApi;
import com.syvonix.lib.applet.interfaces.IBridge;
import com.syvonix.lib.applet.interfaces.OnEventListener;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.model.Event;
import com.syvonix.lib.applet.remote.ExtensionApiService;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class ApisManager extends BaseApiManager implements ServiceConnection, ApiHost {

    /**
     * Passes the activity, listener and config to BaseApiManager; this constructor does not call
     * registerApis itself, so when registration runs is decided by the base class.
     */
    public ApisManager(FinAppHomeActivity activity, OnEventListener onEventListener, AppConfig appConfig) {
        super(activity, onEventListener, appConfig);
    }

    /**
     * Registration runs in four stages: built-ins, then the plugin client's list, then four named
     * plugin classes, then extension APIs from the process client callback. A class can appear
     * more than once, and a later instance is always added after the earlier one.
     */
    @Override
    public void registerApis(final FinAppHomeActivity activity, final OnEventListener onEventListener) {
        addApi(new UiApi(activity));

        addApi(new NetworkApi(activity));
        addApi(new KeyboardApi(activity));
        addApi(new VibrateApi(activity));
        addApi(new ScreenApi(activity));
        addApi(new ToastApi(activity));
        addApi(new DeviceInfoApi(activity));
        addApi(new SystemInfoApi(activity));

        // These constructors receive this manager, which implements ApiHost, in addition to the
        // activity.
        addApi(new ViewApi(activity, this));
        addApi(new MediaApi(activity, this));
        addApi(new LocationApi(activity, this));
        addApi(new ContactApi(activity, this));
        addApi(new SensorApi(activity));
        addApi(new ScanApi(activity));
        addApi(new PermissionApi(activity, this));
        addApi(new FileApi(activity));

        //请求相关
        RequestApi requestApi = new RequestApi(activity);

        // The request, upload and download APIs are kept in locals so that NetworkTaskApi is built
        // from the very instances that are registered, not from separate copies.
        UploadApi uploadFileApi = new UploadApi(activity, this);
        DownloadApi downloadFileApi = new DownloadApi(activity, this);

        addApi(requestApi);
        addApi(uploadFileApi);
        addApi(downloadFileApi);

        addApi(new NetworkTaskApi(activity, requestApi, uploadFileApi, downloadFileApi));
        addApi(new CanvasApi(activity));
        addApi(new WebSocketApi(activity));
        addApi(new FontApi(activity));
        addApi(new StorageApi(activity, this));
        addApi(new CameraApi(activity));
        // VideoApi is the only API here that receives the event listener.
        addApi(new VideoApi(activity, onEventListener));
        addApi(new ImageApi(activity));
        // The same KeyboardApi as the one registered earlier; this instance takes over its names.
        addApi(new com.syvonix.lib.applet.api.ui.KeyboardApi(activity));
        addApi(new PlayerApi(activity));
        addApi(new AlertApi(activity));
        addApi(new ButtonApi(activity, this));
        // The same WebSocketApi as the one registered earlier; this instance takes over its names.
        addApi(new WebSocketApi(activity));

        addApi(new BluetoothApi(activity));
        addApi(new FormApi(activity, this));
        addApi(new SettingApi(activity));
        addApi(new WifiApi(activity, this));
        addApi(new NfcApi(activity, this));
        addApi(new BeaconApi(activity, this));
        addApi(new PaymentApi(activity, this));

        addApi(new AuthorizeApi(activity));
        addApi(new ReportApmMonitorApi(activity));
        addApi(new AuthApi(activity));
        addApi(new ClipboardApi(activity));
        addApi(new SuperviseApi(activity));
        addApi(new ChooseImageApi(activity));
        addApi(new InputApi(activity));

        // FinPluginClient is looked up by name, so the app builds without it. Its static INSTANCE
        // field is read with field.get(null), which works only for a static field.
        // getPluginManager is then called on it, followed by getPlugins(Activity), and the
        // returned list is added. If the class is absent, the debug log notes that the extension
        // SDK is not integrated and registration continues.
        try {
            Class<?> clazz = Class.forName("com.syvonix.mop.plugins.client.FinPluginClient");
            Field field = clazz.getDeclaredField("INSTANCE");
            Object finPluginClient = field.get(null);
            if (finPluginClient != null) {
                Method getPluginManagerMethod = finPluginClient.getClass().getMethod("getPluginManager");
                Object pluginManager = getPluginManagerMethod.invoke(finPluginClient);
                if (pluginManager != null) {
                    Method getPlugins = pluginManager.getClass().getMethod("getPlugins", Activity.class);
                    @SuppressWarnings("unchecked")
                    List<IApi> plugins = (List<IApi>) getPlugins.invoke(pluginManager, activity);
                    addApis(plugins);
                }
            }
        } catch (ClassNotFoundException e) {
            FinAppTrace.d("ApisManager", "未集成扩展SDK");
        } catch (NoSuchMethodException e) {
            // Each other reflection failure is only printed, so the built-in APIs stay registered
            // and the method goes on to the named plugins.
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }

        // Each plugin class is tried on its own through loadPlugin, so one that is absent or
        // cannot be built does not stop the ones after it.
        loadPlugin(activity, "com.syvonix.mop.plugins.apis.webrtc.WebRTCPlugin");
        loadPlugin(activity, "com.syvonix.mop.plugins.maps.apis.map.MapPlugin");
        loadPlugin(activity, "com.syvonix.mop.plugins.maps.apis.location.LocationPlugin");
        loadPlugin(activity, "com.syvonix.mop.bluetooth.BluetoothPlugin");

        // Extension APIs are added only when the process client has a callback; a null callback
        // means none are added.
        FinAppProcessClient.Callback callback = FinAppProcessClient.INSTANCE.getCallback();
        if (callback != null) {
            addExtensionApis(callback.getRegisterExtensionApis(activity));
        }
    }

    /**
     * Reports ExtensionApiService to the base class as the service class for this manager.
     */
    @Override
    public Class getServiceClass() {
        return ExtensionApiService.class;
    }

    /**
     * Instantiates className and adds it only if the class exists and implements IApi; a class
     * that does not implement IApi is skipped without any log. Only public constructors are
     * searched: first one taking a Context, then one taking an Activity. For example, a plugin
     * with only a public (Activity) constructor fails the first lookup, which prints
     * NoSuchMethodException, and then matches the second. If neither constructor exists, nothing
     * is added.
     */
    private void loadPlugin(Activity activity, String className) {
        try {
            Class<IApi> baseApi = IApi.class;
            Class<?> plugin = Class.forName(className);
            if (baseApi.isAssignableFrom(plugin)) {
                // Every declared constructor, public or not, is logged for diagnosis only; this
                // list plays no part in choosing the constructor.
                Constructor<?>[] constructors = plugin.getDeclaredConstructors();
                if (constructors != null && constructors.length > 0) {
                    for (int i = 0, length = constructors.length; i < length; i++) {
                        FinAppTrace.d("ApisManager", "constructor : " + constructors[i]);
                    }
                }
                Constructor<?> constructor = null;
                try {
                    constructor = plugin.getConstructor(Context.class);
                } catch (NoSuchMethodException | SecurityException e) {
                    e.printStackTrace();
                }
                if (constructor == null) {
                    try {
                        constructor = plugin.getConstructor(Activity.class);
                    } catch (NoSuchMethodException | SecurityException e) {
                        e.printStackTrace();
                    }
                }
                if (constructor != null) {
                    // The activity fits either constructor found above, because an Activity is a
                    // Context.
                    IApi api = (IApi) constructor.newInstance(activity);
                    addApi(api);
                }
            }
        } catch (ClassNotFoundException e) {
            FinAppTrace.d("ApisManager", "未集成扩展SDK");
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
            // If construction fails or the constructor throws, the error is printed and the plugin
            // is not added.
            e.printStackTrace();
        }
    }

    /**
     * Called by the base manager for an event; it returns an EventCallback bound to that event and
     * bridge.
     */
    @Override
    BaseCallback createCallback(Event event, IBridge bridge) {
        return new EventCallback(event, bridge);
    }


    private class EventCallback extends BaseCallback {

        private EventCallback(Event event, IBridge bridge) {
            super(event, bridge);
        }

        @Override
        public void dispatch(IBridge bridge, String callback, String res) {
            bridge.callback(callback, res);
        }
    }

}
