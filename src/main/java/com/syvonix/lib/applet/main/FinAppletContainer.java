/*
 * Holds the state of one applet activity and routes the activity's callbacks, the main process's
 * calls and broadcasts to the part that acts on them. createLoader builds the AppletLoader and the
 * AppletContainerDispatcher and runs the cold start. The loader later fills in the configs,
 * finAppInfo and the layout, so many methods check for null before using them. Page work goes to
 * the dispatcher and service-layer events go to the loader. Calls to the main process go through
 * activity.invokeAidlServerApi with a lambda that receives the server and prints its exceptions.
 * Two receivers pass network changes to listeners and apply main-process events and cookie
 * changes.
 */
package com.syvonix.lib.applet.main;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;

import com.google.gson.Gson;
import com.syvonix.lib.applet.api.ApiInvoker;
import com.syvonix.lib.applet.api.ApisManager;
import com.syvonix.lib.applet.api.device.NetworkApi;
import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.client.FinStoreConfig;
import com.syvonix.lib.applet.config.AppConfig;
import com.syvonix.lib.applet.db.entity.DomainCrt;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.ipc.ApiCallback;
import com.syvonix.lib.applet.ipc.FinAppProcess;
import com.syvonix.lib.applet.ipc.FinAppProcessPool;
import com.syvonix.lib.applet.main.error.FailureState;
import com.syvonix.lib.applet.main.launch.AppletLoader;
import com.syvonix.lib.applet.main.launch.ContainerController;
import com.syvonix.lib.applet.main.lifecycle.ColdStartActivityState;
import com.syvonix.lib.applet.main.lifecycle.HomeActivityState;
import com.syvonix.lib.applet.main.loading.PageLoadState;
import com.syvonix.lib.applet.main.state.StateManager;
import com.syvonix.lib.applet.modules.appletloadinglayout.IFinAppletLoadingPage;
import com.syvonix.lib.applet.modules.domain.DomainChecker;
import com.syvonix.lib.applet.page.PageView;
import com.syvonix.lib.applet.page.view.NavigationBar;
import com.syvonix.lib.applet.service.AppService;
import com.syvonix.lib.applet.util.extension.AppletCookieStore;
import com.syvonix.lib.applet.utils.ConnectivityListener;
import com.syvonix.lib.applet.utils.ThemeUtils;
import com.syvonix.uniplugins_mopsdk.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * The hub of one applet activity: it holds the applet's configs and info, its loader (the
 * {@link ContainerController}), its page container and the views of its layout, and it is what
 * the activity's callbacks and the main process's calls are passed to.
 */
public class FinAppletContainer {

    private static final String TAG = "FinAppletContainer";

    private final FinAppHomeActivity activity;
    /**
     * Used only by onNewIntent to read the finAppInfo extra.
     */
    private final Gson gson = new Gson();

    public FinAppConfig finAppConfig;
    public FinAppInfo finAppInfo;
    public AppConfig appConfig;

    /** Set when the main process's session differs from the one this applet was started in. */
    public boolean isFirstLaunch;
    /** The orientation the activity was locked to at start. */
    public int orientation;

    /**
     * Set by createLoader; the null checks on it cover calls that arrive before that.
     */
    private AppletLoader finAppletLoader;
    private AppletContainerDispatcher pageManager;
    /**
     * Set by initAppletLayout once the app config is built, and null before that.
     */
    private MeasureManager appletLayout;
    private IFinAppletLoadingPage loadingPage;
    /**
     * The last full uiMode stored; onConfigurationChanged compares only its night bits.
     */
    private int uiMode;

    /**
     * onAppDestroy unregisters both receivers, tolerating one that was never registered.
     */
    private final NetworkConnectivityReceiver networkConnectivityReceiver = new NetworkConnectivityReceiver();
    private final BroadcastReceiver subscribeReceiver = new SubscribeReceiver();

    public FinAppletContainer(FinAppHomeActivity activity) {
        this.activity = activity;
    }

    /** Builds the loader and the page container, then runs the cold start. */
    public void createLoader() {
        finAppletLoader = new AppletLoader(activity);
        pageManager = new AppletContainerDispatcher(activity);
        // The state is switched in before start() runs, so the state manager already holds it when
        // the cold start begins.
        ColdStartActivityState coldStart = new ColdStartActivityState(activity);
        finAppletLoader.getFinAppletStateManager().switchTo(coldStart);
        coldStart.start();
    }

    // Configs and info.

    public FinAppConfig getFinAppConfig() {
        return finAppConfig;
    }

    public void setFinAppConfig(FinAppConfig finAppConfig) {
        this.finAppConfig = finAppConfig;
    }

    public FinAppInfo getFinAppInfo() {
        return finAppInfo;
    }

    public String getAppId() {
        return finAppInfo == null ? null : finAppInfo.getAppId();
    }

    public AppConfig getAppConfig() {
        return appConfig;
    }

    public void setAppConfig(AppConfig appConfig) {
        this.appConfig = appConfig;
    }

    public FinStoreConfig getFinStoreConfig2() {
        return finAppInfo.getFinStoreConfig();
    }

    public FinStoreConfig serverConfig() {
        return getFinStoreConfig2();
    }

    public String getStoreName2() {
        return getFinStoreConfig2().getStoreName();
    }

    public String getFrameworkVersion3() {
        return finAppInfo.getFrameworkVersion();
    }

    /**
     * With update set and a loading page present, the new title and avatar are shown, with nulls
     * as empty strings.
     */
    public void applyAppInfo(FinAppInfo info, boolean update) {
        finAppInfo = info;
        if (update && loadingPage != null) {
            loadingPage.onUpdate(nonNull(info.getAppTitle()), nonNull(info.getAppAvatar()));
        }
    }

    public void updateAppInfo(FinAppInfo info) {
        applyAppInfo(info, true);
    }

    public boolean isTransitionCloseButtonHidden() {
        // False when there is no config or no UI config.
        FinAppConfig.UIConfig uiConfig = finAppConfig == null ? null : finAppConfig.getUiConfig();
        return uiConfig != null && uiConfig.isHideTransitionCloseButton();
    }

    public void setUiMode(int uiMode) {
        this.uiMode = uiMode;
    }

    /** The page shown, or the start page while none is. */
    public String getPagePath() {
        // The open page's path if there is one; otherwise the start params' pageURL, or "" when
        // the info, the start params or the URL is missing.
        PageView page = getActivePage();
        if (page != null) {
            return page.getPagePath();
        }
        FinAppInfo.StartParams startParams = finAppInfo == null ? null : finAppInfo.getStartParams();
        return startParams == null || startParams.pageURL == null ? "" : startParams.pageURL;
    }

    public ContainerController getFinAppletLoader() {
        return finAppletLoader;
    }

    public AppletContainerDispatcher getPageManager() {
        return pageManager;
    }

    public AppletContainerDispatcher currentContainer() {
        return pageManager;
    }

    public MeasureManager getAppletLayout() {
        return appletLayout;
    }

    public FinAppletContainer getContainerExt() {
        return this;
    }

    /**
     * A new instance on each call, with isRemoteConfigEnable false.
     */
    public IntegrationConfig getIntegrationConfig() {
        return new IntegrationConfig();
    }

    /** How the applet is integrated; its config always comes with its package. */
    public static class IntegrationConfig {
        public boolean isRemoteConfigEnable = false;
    }

    // Views.

    public ViewGroup getAppletLayoutView() {
        // Looked up by id on each call rather than cached.
        return activity.findViewById(R.id.fin_applet_root_layout);
    }

    public NavigationBar getNavigationBar() {
        return activity.findViewById(R.id.fin_applet_navigation_bar);
    }

    public IFinAppletLoadingPage getLoadingPage() {
        return loadingPage;
    }

    public void setLoadingPage(IFinAppletLoadingPage loadingPage) {
        this.loadingPage = loadingPage;
        // If the info is already known, the new loading page shows its title and avatar at once;
        // otherwise applyAppInfo with update does so later.
        if (finAppInfo != null) {
            loadingPage.onUpdate(nonNull(finAppInfo.getAppTitle()), nonNull(finAppInfo.getAppAvatar()));
        }
    }

    public void showLoadingLayer() {
        if (loadingPage != null) {
            // Shows both the page and its loading layout, while hideLoadingLayer hides only the
            // loading layout.
            loadingPage.setVisibility(View.VISIBLE);
            loadingPage.getLoadingLayout().setVisibility(View.VISIBLE);
        }
    }

    public void hideLoadingLayer() {
        if (loadingPage != null) {
            loadingPage.getLoadingLayout().setVisibility(View.GONE);
        }
    }

    /** Shows the (new) applet's title and icon on the loading page. */
    public void resetLayout() {
        if (loadingPage != null && finAppInfo != null) {
            loadingPage.onUpdate(nonNull(finAppInfo.getAppTitle()), nonNull(finAppInfo.getAppAvatar()));
        }
    }

    public void updateTaskDescription() {
        // TaskDescription needs API 21 (Lollipop); below that, or without info, nothing is set.
        if (finAppInfo == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        activity.setTaskDescription(new ActivityManager.TaskDescription(finAppInfo.getAppTitle()));
    }

    /** The loader has built the app config: the applet's layout is set up with it. */
    public void initAppletLayout(AppConfig appConfig) {
        appletLayout = new MeasureManager(getAppletLayoutView(), appConfig);
    }

    public void onInitComplete(ApiInvoker webApisManager, ApisManager apisManager, AppService appService) {
        // The dispatcher gets the web API invoker and the service that its pages are built with,
        // and the domain checker is built from the appConfig field.
        pageManager.setup(webApisManager, appService);
        FinAppDataSource.INSTANCE.setSdkHandler(new DomainChecker(appConfig));
    }

    public void syncDomainCrts(String organId, List<DomainCrt> domainCrts) {
        FinAppDataSource.INSTANCE.setDomainCrts(domainCrts);
    }

    public NetworkConnectivityReceiver getNetworkConnectivityReceiver() {
        return networkConnectivityReceiver;
    }

    public BroadcastReceiver getSubscribeReceiver() {
        return subscribeReceiver;
    }

    // Pages.

    public PageView getActivePage() {
        // Null before createLoader and while no page is open.
        return pageManager == null ? null : pageManager.currentPage();
    }

    /** Runs action on the page holding the web view webViewId, or on the top page. */
    public void runOnPage(int webViewId, Function1<PageView, Unit> action) {
        if (pageManager == null) {
            return;
        }
        // A webViewId that no page holds falls back to the top page; with no page at all, action
        // is not run.
        PageView page = pageManager.getPage(webViewId);
        if (page == null) {
            page = pageManager.currentPage();
        }
        if (page != null) {
            action.invoke(page);
        }
    }

    public boolean canGoBack() {
        return pageManager != null && pageManager.canGoBack();
    }

    /** A route event from the start states (appLaunch, reLaunch, ...). */
    public void dispatchEvent(String event, String params, ICallback callback) {
        // Both route methods that take an ICallback use the same dispatch and need createLoader to
        // have run, since pageManager is used without a check.
        pageManager.dispatch(event, params, callback);
    }

    /** A route event from the service. */
    public void onPageEvent2(String event, String params, ICallback callback) {
        pageManager.dispatch(event, params, callback);
    }

    /** An event for the service about the page of webViewId (e.g. the more menu's share). */
    public void dispatchEvent(String event, String params, int webViewId, ValueCallback<String> valueCallback) {
        // Goes to emitEvent, so the event reaches the service layer, not a page.
        emitEvent(event, params, webViewId, valueCallback);
    }

    public void notifyServiceSubscribe(String event, String params, int webViewId) {
        if (finAppletLoader != null) {
            // SubscribeReceiver passes webViewId 0 for main-process events.
            finAppletLoader.notifyServiceSubscribeHandler(event, params, webViewId);
        }
    }

    /** A main-process event for the service layer, answered through valueCallback. */
    public void emitEvent(String event, String params, int webViewId, ValueCallback<String> valueCallback) {
        if (finAppletLoader != null) {
            finAppletLoader.invokeJavascript(event, params, webViewId, valueCallback);
        }
    }

    /** A main-process event for the <web-view> of a page. */
    public void publishToPage(String event, String params, int webViewId, ValueCallback<String> valueCallback) {
        if (pageManager != null) {
            // The dispatcher picks the page holding webViewId, else the top page.
            pageManager.webSubscribeCallback(event, params, webViewId, valueCallback);
        }
    }

    /** The url and user agent of the top page's <web-view>, as JSON. */
    public void getHtmlWebViewInfo(ValueCallback<String> valueCallback) {
        JSONObject info = new JSONObject();
        PageView page = getActivePage();
        try {
            // With no top page, or with no URL or user agent, the fields are empty strings, and
            // the JSON is still sent.
            info.put("url", page == null ? "" : nonNull(page.getHtmlWebViewUrl()));
            info.put("userAgent", page == null ? "" : nonNull(page.getHtmlWebViewUserAgent()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // With a null valueCallback, the info is built and dropped.
        if (valueCallback != null) {
            valueCallback.onReceiveValue(info.toString());
        }
    }

    public Bitmap getSnapshot() {
        PageView page = getActivePage();
        // Null when no page is open.
        return page == null ? null : page.captureScreenshot(false);
    }

    /** A call from the applet to the main process's handler. */
    public void callInMainProcess(final String name, final String params, final ApiCallback callback) {
        // The lambda receives the main-process server; an exception from the call is printed, and
        // callback is not told of it.
        activity.invokeAidlServerApi("callInMainProcess", server -> {
            try {
                server.onAppletProcessCall(name, params, callback);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        });
    }

    public void onEnterFullscreen() {
        // Hides the status and navigation bars; with IMMERSIVE_STICKY, a swipe shows them briefly
        // before they hide again.
        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    // Closing and restarting.

    public void onNavigationBarCloseButtonClicked() {
        // Read once here and captured by the lambda.
        final String appId = getAppId();
        activity.invokeAidlServerApi("onNavigationBarCloseButtonClicked", server -> {
            try {
                server.onNavigationBarCloseButtonClicked(appId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        });
        // closeApplet runs right after the call is handed to invokeAidlServerApi.
        closeApplet();
    }

    /** The applet goes to the back; its process and state stay for a hot start. */
    public void closeApplet() {
        // With true, the whole task moves back even when this activity is not its root.
        activity.moveTaskToBack(true);
    }

    /** Starts the applet again through the main process. */
    public void reLaunch() {
        finAppletLoader.onApplyUpdate();
    }

    /** Goes back to the applet's entry page. */
    public void homeActivityReset() {
        // Needs both the dispatcher and appConfig; the root path is sent as a reLaunch with no
        // callback, which closes every page and opens the root.
        if (pageManager != null && appConfig != null) {
            JSONObject params = new JSONObject();
            try {
                params.put("url", appConfig.getRootPath());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            pageManager.dispatch("reLaunch", params.toString(), null);
        }
    }

    // Activity callbacks.

    public void onAppStart() {
        reportLifecycle("notifyAppletStart");
    }

    public void onAppResume() {
        // The data source hears of the resume before the main process is told.
        FinAppDataSource.INSTANCE.onResume();
        reportLifecycle("notifyAppletResume");
    }

    public void onAppPause() {
        FinAppDataSource.INSTANCE.onPause();
        reportLifecycle("notifyAppletPause");
    }

    public void onAppStop() {
        reportLifecycle("notifyAppletStop");
    }

    public void onAppRestart() {
        FinAppTrace.d(TAG, "onAppRestart");
    }

    public void onAppDestroy() {
        // A receiver is not registered when the start failed before the receivers were set up.
        try {
            activity.unregisterReceiver(networkConnectivityReceiver);
        } catch (IllegalArgumentException ignored) {
        }
        try {
            activity.unregisterReceiver(subscribeReceiver);
        } catch (IllegalArgumentException ignored) {
        }
        // Without info there is no process to unregister, since buildFinAppProcess reads it.
        if (finAppInfo == null) {
            return;
        }
        final FinAppProcess process = buildFinAppProcess();
        activity.invokeAidlServerApi("onAppDestroy", server -> {
            try {
                server.unregisterAppletProcess(process);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        });
    }

    /** The applet's lifecycle as the main process counts it (see AppletIpcStub). */
    private void reportLifecycle(final String name) {
        final String appId = getAppId();
        // Lifecycle notices are skipped until the applet id is known.
        if (appId == null) {
            return;
        }
        activity.invokeAidlServerApi(name, server -> {
            try {
                // Any name other than the first three is sent as a stop, and onAppStop is the only
                // caller passing such a name.
                switch (name) {
                    case "notifyAppletStart":
                        server.notifyAppletStart(appId);
                        break;
                    case "notifyAppletResume":
                        server.notifyAppletResume(appId);
                        break;
                    case "notifyAppletPause":
                        server.notifyAppletPause(appId);
                        break;
                    default:
                        server.notifyAppletStop(appId);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        });
    }

    private FinAppProcess buildFinAppProcess() {
        // The record for this applet: pid, task, activity class and the applet fields with nulls
        // as empty strings, stamped with elapsedRealtime when it is built.
        return new FinAppProcess(
                Process.myPid(),
                activity.getTaskId(),
                activity.getClass().getName(),
                nonNull(finAppInfo.getAppId()),
                nonNull(finAppInfo.getAppType()),
                nonNull(finAppInfo.getAppVersion()),
                nonNull(finAppInfo.getMd5()),
                nonNull(finAppInfo.getFinStoreConfig().getStoreName()),
                nonNull(finAppInfo.getFrameworkVersion()),
                android.os.SystemClock.elapsedRealtime());
    }

    /**
     * Whether the applet appId is still loading here (not ready and not failed); if so its task is
     * brought to the front.
     */
    public boolean isLoadingApp(String appId) {
        // False for another applet or a null id, and before the info or the loader exists.
        if (finAppInfo == null || appId == null || !appId.equals(finAppInfo.getAppId()) || finAppletLoader == null) {
            return false;
        }
        StateManager stateManager = finAppletLoader.getFinAppletStateManager();
        // Loading means neither ready nor in FailureState, so a failed applet is not brought to
        // the front.
        boolean loading = !stateManager.isReady() && !(stateManager.getState() instanceof FailureState);
        if (loading) {
            ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                am.moveTaskToFront(activity.getTaskId(), 0);
            }
        }
        return loading;
    }

    /** The task went to the back: the applet counts as closed until it comes to the front again. */
    public void startLoad() {
        if (finAppletLoader != null && finAppInfo != null) {
            finAppletLoader.recordAppletCloseEvent();
        }
    }

    /** The main process is gone: an applet bound to it exits. */
    public void onBinderDied() {
        // Exits only when the config binds the applet to the main process; otherwise it keeps
        // running.
        if (finAppConfig != null && finAppConfig.isBindAppletWithMainProcess()) {
            FinAppProcessPool.INSTANCE.finishActivityAndExit(activity);
        }
    }

    public void checkFinAppProcess(FinAppProcess finAppProcess, Function0<Unit> action) {
        // The process's app id is compared with equals on its value, so it must not be null.
        if (finAppInfo != null && finAppProcess.getAppId().equals(finAppInfo.getAppId())) {
            action.invoke();
        }
    }

    /** Another applet navigated back here with result: the service hears it as a foreground. */
    public void callLoaderMethod(String result) {
        if (finAppletLoader != null) {
            // A null result is passed on as "{}".
            finAppletLoader.onNavigateBackApp(result == null ? "{}" : result);
        }
    }

    /** The main process was restarted: it is told about this applet again. */
    public void invokeSyncApp() {
        if (finAppInfo == null) {
            return;
        }
        final FinAppProcess process = buildFinAppProcess();
        activity.invokeAidlServerApi("syncApp", server -> {
            try {
                // Registers the same record that onAppDestroy unregisters.
                server.registerAppletProcess(process);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        });
    }

    /** A start of an applet in this activity: a hot start when it is the same applet. */
    public void onNewIntent(Intent intent) {
        if (intent == null || finAppletLoader == null) {
            return;
        }
        FinAppInfo info;
        try {
            // A missing extra gives null from Gson, and malformed JSON throws; both leave the
            // current applet untouched.
            info = gson.fromJson(intent.getStringExtra("finAppInfo"), FinAppInfo.class);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        if (info == null) {
            return;
        }
        // setIntent comes first, so later getIntent calls see the new start.
        activity.setIntent(intent);
        finAppletLoader.onNewIntent(intent);
        // When switchApplet returns false, the state stays as it is, though the intent has already
        // been stored and passed to the loader.
        if (!finAppletLoader.switchApplet(info)) {
            FinAppTrace.d(TAG, "onNewIntent applet not switched " + info.getAppId());
            return;
        }
        StateManager stateManager = finAppletLoader.getFinAppletStateManager();
        HomeActivityState home = new HomeActivityState(activity);
        stateManager.switchTo(home);
        // The home state runs first; if the manager is ready afterwards, PageLoadState follows
        // with true, whereas onServiceReady uses false.
        home.start();
        if (stateManager.isReady()) {
            stateManager.switchTo(new PageLoadState(activity, true));
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (finAppletLoader != null) {
            finAppletLoader.onActivityResult(requestCode, resultCode, data, null);
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        // Only the night bits are compared, so 0x21 to 0x11 (night yes to night no) sends a theme
        // notice, while a change in other bits neither notifies nor updates the stored uiMode.
        int newUiMode = newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        if (newUiMode != (uiMode & Configuration.UI_MODE_NIGHT_MASK)) {
            uiMode = newConfig.uiMode;
            if (finAppletLoader != null && appConfig != null) {
                // The notice is sent only through invokeIfInitialized, using the controller's
                // service.
                finAppletLoader.invokeIfInitialized(controller -> {
                    ThemeUtils.notifyThemeChange(activity, controller.getAppService(), appConfig);
                    return Unit.INSTANCE;
                }, null);
            }
        }
        PageView page = getActivePage();
        if (page != null) {
            // Margins follow the new orientation on every configuration change, whether or not the
            // night mode changed.
            page.applyLayoutMargins(newConfig.orientation);
        }
    }

    public void onBackPressed() {
        // With no page open, back closes the applet instead of reaching the dispatcher.
        if (pageManager == null || pageManager.currentPage() == null) {
            closeApplet();
            return;
        }
        pageManager.onBackPressed();
    }

    /**
     * Keeps null out of the strings given to the loading page, the web view info and
     * FinAppProcess.
     */
    private static String nonNull(String value) {
        return value == null ? "" : value;
    }

    /** Network changes, passed to the listeners added. */
    public static class NetworkConnectivityReceiver extends BroadcastReceiver {

        /**
         * onReceive loops over a copy, so a listener added during the loop is first called on the
         * next broadcast.
         */
        private final List<ConnectivityListener> listeners = Collections.synchronizedList(new ArrayList<>());

        public void addListener(ConnectivityListener listener) {
            listeners.add(listener);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            boolean connected = info != null && info.isConnected();
            // The type is "none" when not connected; otherwise NetworkApi works it out.
            String type = !connected ? "none" : new NetworkApi(context).networkType();
            for (ConnectivityListener listener : new ArrayList<>(listeners)) {
                listener.onNetworkChanged(connected, type);
            }
        }
    }

    /**
     * Broadcasts from the main process: events for the service ("event", "params") and the
     * cookies set or removed for this applet ("url", "cookie").
     */
    private class SubscribeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            // Actions are matched by prefix, so an action with anything appended after these names
            // matches too.
            if (action.startsWith("ACTION_SERVICE_SUBSCRIBE_COOKIE_SET")) {
                String url = intent.getStringExtra("url");
                String cookie = intent.getStringExtra("cookie");
                if (url == null || cookie == null) {
                    return;
                }
                // The cookie goes into the WebView's CookieManager and, when the url and cookie
                // parse, into AppletCookieStore as an OkHttp Cookie.
                CookieManager.getInstance().setCookie(url, cookie);
                HttpUrl httpUrl = HttpUrl.parse(url);
                Cookie parsed = httpUrl == null ? null : Cookie.parse(httpUrl, cookie);
                if (parsed != null) {
                    AppletCookieStore.getInstance().saveFromResponse(httpUrl, Collections.singletonList(parsed));
                }
            } else if (action.startsWith("ACTION_SERVICE_SUBSCRIBE_COOKIE_REMOVE")) {
                String url = intent.getStringExtra("url");
                if (url == null) {
                    return;
                }
                CookieManager cookieManager = CookieManager.getInstance();
                String cookies = cookieManager.getCookie(url);
                if (cookies == null) {
                    return;
                }
                HttpUrl httpUrl = HttpUrl.parse(url);
                // Each name in the WebView's cookie string for url is set to an empty value with
                // Max-Age=0; "a=1; b=2" yields "a=; Max-Age=0" and "b=; Max-Age=0".
                for (String pair : cookies.split(";")) {
                    String name = pair.split("=")[0].trim();
                    if (!name.isEmpty()) {
                        String removal = name + "=; Max-Age=0";
                        cookieManager.setCookie(url, removal);
                        // AppletCookieStore gets the same expiring cookie as the WebView.
                        Cookie expired = httpUrl == null ? null : Cookie.parse(httpUrl, removal);
                        if (expired != null) {
                            AppletCookieStore.getInstance().saveFromResponse(httpUrl, Collections.singletonList(expired));
                        }
                    }
                }
            } else {
                // Any other action is a service event, sent with webViewId 0.
                notifyServiceSubscribe(intent.getStringExtra("event"), intent.getStringExtra("params"), 0);
            }
        }
    }
}
