/*
 * Hosts one applet page screen. It inflates a layout with two navigation bar slots, tab bar slots,
 * a web container, a cover and a more-menu, and it keeps one PageView2 child in webLayout for each
 * tab item, or a single child for a page without tabs. Route calls such as onAppLaunch,
 * onNavigateTo, onRedirectTo, onReLaunch2, navigateBack and switchTab set pagePath and then
 * restyle the navigation bar, status bar, background and screen orientation from AppConfig.
 * Per-page overrides held in pageStyles and pageTitles take priority over AppConfig. currentPage
 * is the shared pointer that most public methods act on, and createPageView and switchToPage
 * replace it. Events from child pages come in through onInvoke and onPublish, and outgoing events
 * reach a page by matching its web view id.
 */
package com.syvonix.lib.applet.page;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.syvonix.lib.applet.api.ApiInvoker;
import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.config.AppConfig;
import com.syvonix.lib.applet.service.AppService;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.interfaces.OnEventListener;
import com.syvonix.lib.applet.main.FinAppDataSource;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.model.TabItemInfo;
import com.syvonix.lib.applet.page.view.NavigationBar;
import com.syvonix.lib.applet.page.view.NavigationBarColor;
import com.syvonix.lib.applet.page.view.TabBar;
import com.syvonix.lib.applet.page.view.TabItemView;
import com.syvonix.lib.applet.page.view.refresh.DefaultRefreshHeader;
import com.syvonix.lib.applet.page.view.refresh.RefreshHeader;
import com.syvonix.lib.applet.page.view.moremenu.MoreMenuView;
import com.syvonix.lib.applet.page.view.webview.HtmlWebLayout;
import com.syvonix.lib.applet.page.view.webview.PageWebView;
import com.syvonix.lib.applet.util.swipeback.PageLifecycleHelper;
import com.syvonix.lib.applet.util.swipeback.SwipeBackLayout;
import com.syvonix.lib.applet.util.extension.ActivityHelper;
import com.syvonix.lib.applet.util.extension.ActivityTransitions;
import com.syvonix.lib.applet.utils.BitmapLoader;
import com.syvonix.lib.applet.utils.ColorUtils;
import com.syvonix.uniplugins_mopsdk.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends SwipeBackLayout so the whole screen can be swiped away, and listens to its web views,
 * its tab bar and its PageView2 children.
 */
public class PageView extends SwipeBackLayout implements PageWebView.PageWebViewListener, TabBar.OnTabItemClickListener, PageView2.PageCallback {
    /**
     * Path of the page now shown, which may carry a query. initViews, switchToPage and loadUrl2
     * set it, and most styling methods read it.
     */
    private String pagePath;
    private TabBar tabBar;

    /**
     * createPageView assigns each newly built page here. After initTabBar it therefore holds the
     * last tab's page until switchToPage picks the visible one.
     */
    private PageView2 currentPage;
    /**
     * Every child is treated as a PageView2 by unchecked casts in several loops, so adding any
     * other view here would make those loops throw ClassCastException.
     */
    private FrameLayout webLayout;
    private FrameLayout coverLayout;
    /**
     * The navigationBar lives in at most one of these two slots at a time, and
     * setNavigationBarLayout moves it between them.
     */
    private FrameLayout customNavBarLayout;
    private FrameLayout defaultNavBarLayout;
    private PageLifecycleHelper lifecycleHelper;

    private NavigationBar navigationBar;
    /**
     * When non-null, showAlertDialog shows this text. clearAlertMessage resets it.
     */
    private String alertMessage = null;

    private AppConfig appConfig;
    private ApiInvoker apiInvoker;
    private FinAppConfig finAppConfig;
    private AppService serviceBridge;
    /**
     * The running color animation, if any. It is cancelled before a new one starts so that two
     * animations never write the same properties.
     */
    private ValueAnimator navAnimator;
    private OnEventListener eventListener;
    private TopPageChecker topPageChecker;
    /**
     * Colors set by animateNavigationBar, keyed by page path. Both color getters check this map
     * before falling back to AppConfig.
     */
    private Map<String, NavigationBarColor> pageStyles;
    private boolean domLoaded; // set once the first DOMContentLoaded has been handled
    /**
     * Titles set through setNavigationBarTitle, keyed by page path. They win over the configured
     * title when applyPageNavigation runs again.
     */
    private Map<String, String> pageTitles;
    private MoreMenuView moreMenu;

    public PageView(Context context,
                    String pagePath,
                    FinAppConfig finAppConfig,
                    AppConfig appConfig,
                    ApiInvoker apiInvoker,
                    AppService serviceBridge,
                    OnEventListener eventListener,
                    TopPageChecker topPageChecker) {
        // Only fields are assigned before initViews, and initViews already reads appConfig,
        // finAppConfig and the color maps.
        super(context);
        this.finAppConfig = finAppConfig;
        this.appConfig = appConfig;
        this.apiInvoker = apiInvoker;
        this.serviceBridge = serviceBridge;
        this.eventListener = eventListener;
        this.topPageChecker = topPageChecker;
        // Created before initViews because initViews calls applyNavigationBarColors, which goes
        // through the color getters.
        pageStyles = new HashMap<>();
        pageTitles = new HashMap<>();

        initViews(context, pagePath);

        // While the current page's container is shown, a swipe closes that container instead of
        // dismissing the whole page.
        setSwipeBackInterceptCallback(new SwipeBackInterceptCallback() {
            @Override
            public boolean shouldInterceptBack() {
                return currentPage != null && currentPage.isPageContainerShown();
            }

            @Override
            public void onSwipeBack() {
                if (currentPage != null) {
                    currentPage.closePageContainer();
                }
            }
        });
    }

    /**
     * Fallback for the enable-pull-down event when it names no web view ids. Only the current page
     * is updated, and nothing happens when no page exists.
     */
    private void onPageHide() {
        if (currentPage == null) {
            return;
        }
        currentPage.updatePullDownEnabled();
    }

    /**
     * The menu is attached to page_layout along its bottom edge. Its listener reports the current
     * URL only while the current page's HTML web layout is visible, and null otherwise.
     */
    private void initMoreMenu() {
        moreMenu = MoreMenuView.Companion.create(getContext());
        RelativeLayout contentLayout = findViewById(R.id.page_layout);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        contentLayout.addView(moreMenu, params);
        moreMenu.setMoreMenuListener(new MoreMenuView.MoreMenuListener() {
            @Override
            public String getCurrentUrl() {
                if (currentPage == null) {
                    return null;
                }
                HtmlWebLayout htmlWebLayout = currentPage.getHtmlWebLayout();
                if (htmlWebLayout.getVisibility() != View.VISIBLE) {
                    return null;
                }
                return htmlWebLayout.getUrl();
            }

            @Override
            public int getWebViewId() {
                return PageView.this.getWebViewId();
            }

            @Override
            public String getPagePath() {
                return PageView.this.getPagePath();
            }
        });
        // Applies the starting orientation so that the menu's ALIGN_TOP rule matches the screen
        // from the first layout.
        applyMoreMenuOrientation(ActivityTransitions.getOrientation(getContext()));
    }

    /**
     * page_layout becomes the swipe-back content. The lifecycle helper registered here is removed
     * again in onDetachedFromWindow.
     */
    private void initContentView() {
        RelativeLayout pageLayout = findViewById(R.id.page_layout);
        setContentView(pageLayout);

        lifecycleHelper = new PageLifecycleHelper(this);
        addLifecycleHelper(lifecycleHelper);
    }

    /**
     * Ids that match no child are ignored silently.
     */
    private void pausePageById(int webViewId) {
        PageView2 page = getPageByWebViewId(webViewId);
        if (page == null) {
            return;
        }
        page.updatePullDownEnabled();
    }

    /**
     * Calls updatePullDownEnabled on each page named in params, or on the current page when params
     * name none.
     */
    private void handleEnablePullDown(String params) {
        forEachWebViewId(params, new Function0<Void>() {
            @Override
            public Void invoke() {
                onPageHide();
                return null;
            }
        }, new Function1<Integer, Void>() {
            @Override
            public Void invoke(Integer webViewId) {
                pausePageById(webViewId);
                return null;
            }
        });
    }

    /**
     * Maps a timing name to an interpolator. Names are case-sensitive, and null or any unknown
     * name such as "ease" or "EaseIn" falls back to LinearInterpolator.
     */
    private TimeInterpolator createInterpolator(String timingFunc) {
        if ("easeInOut".equals(timingFunc)) {
            return new AccelerateDecelerateInterpolator();
        } else if ("easeIn".equals(timingFunc)) {
            return new AccelerateInterpolator();
        } else if ("easeOut".equals(timingFunc)) {
            return new DecelerateInterpolator();
        } else {
            return new LinearInterpolator();
        }
    }

    private void setNavigationBarBackgroundColor(String pagePath) {
        int color = getNavigationBarBackgroundColor(pagePath);
        navigationBar.setBackgroundColor(color);
    }

    /**
     * Moves the navigation bar into the slot that matches the resolved style. It returns early
     * only when the old style is non-empty and equal to the new one, so the first call always lays
     * the bar out.
     */
    private void setNavigationBarLayout(String pagePath) {
        String oldNavigation = navigationBar.getNavigationStyle();
        String navigation = resolveNavigationStyle(pagePath);
        if (!TextUtils.isEmpty(oldNavigation) && oldNavigation.equals(navigation)) {
            return;
        }

        // The bar is first detached from whichever slot holds it, because addView throws
        // IllegalStateException for a view that already has a parent.
        ViewParent navigationParent = ((View) navigationBar).getParent();
        if (navigationParent instanceof ViewGroup) {
            ((ViewGroup) navigationParent).removeView(navigationBar);
        }

        if ("custom".equals(navigation)) {
            navigationBar.setNavigationStyle("custom");

            customNavBarLayout.setVisibility(View.VISIBLE);
            defaultNavBarLayout.setVisibility(View.GONE);

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // In the custom slot the bar keeps its own size and is pinned to the end edge, while
            // the default slot stretches it across the full width.
            layoutParams.gravity = Gravity.END;
            customNavBarLayout.addView((View) navigationBar, layoutParams);
        } else if ("default".equals(navigation)) {
            navigationBar.setNavigationStyle("default");

            customNavBarLayout.setVisibility(View.GONE);
            defaultNavBarLayout.setVisibility(View.VISIBLE);

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            defaultNavBarLayout.addView((View) navigationBar, layoutParams);
        } else {
            // Any style other than "custom" or "default", including null, leaves the bar detached
            // with both slots gone.
            navigationBar.setNavigationStyle("hide");

            customNavBarLayout.setVisibility(View.GONE);
            defaultNavBarLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The configured text color only chooses between two fixed title colors. A light color gives a
     * white title and the "light" button style, and any other color gives black and "dark".
     */
    private void setNavigationBarTextStyle(String pagePath) {
        int titleTextStyleColor = getNavigationBarTextColor(pagePath);
        if (ColorUtils.isLightColor(titleTextStyleColor)) {
            navigationBar.setTitleTextColor(ColorUtils.parseColor("#ffffffff"));
            navigationBar.setButtonStyle("light");
        } else {
            navigationBar.setTitleTextColor(ColorUtils.parseColor("#ff000000"));
            navigationBar.setButtonStyle("dark");
        }
    }

    /**
     * In float mode the page setting is ignored and full user rotation is always allowed.
     * Otherwise "landscape" and "auto" map to user-controlled modes, and every other value locks
     * portrait.
     */
    private void setRequestedOrientation(String pagePath) {
        if (appConfig == null) {
            return;
        }

        // The context must be a FinAppHomeActivity, or this cast throws ClassCastException.
        FinAppHomeActivity activity = (FinAppHomeActivity) getContext();
        if (activity == null) {
            return;
        }

        String pageOrientation = appConfig.getPageOrientation(pagePath);

        if (finAppConfig.isFloatModel()) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
            return;
        }

        switch (pageOrientation) {
            case "landscape":
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
                break;
            case "auto":
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                break;
            default:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
        }
    }

    /**
     * Anchors the top tab bar below the slot in use. Every style other than "default" anchors to
     * the custom slot, and addRule replaces any earlier BELOW anchor.
     */
    private void setTopLayout(String pagePath) {
        LinearLayout topLayout = findViewById(R.id.top_layout);
        RelativeLayout.LayoutParams layoutParams =
                (RelativeLayout.LayoutParams) topLayout.getLayoutParams();
        String navigation = resolveNavigationStyle(pagePath);
        if ("default".equals(navigation)) {
            layoutParams.addRule(RelativeLayout.BELOW, R.id.default_navigation_bar_layout);
        } else {
            layoutParams.addRule(RelativeLayout.BELOW, R.id.custom_navigation_bar_layout);
        }
    }

    /**
     * Runs when the HTML web layout's history changes. It shows a back arrow tinted with the
     * page's text color while the container can go back, and otherwise resets the navigation icon.
     */
    private void refreshNavigationBarButtons() {
        FinAppHomeActivity activity = (FinAppHomeActivity) getContext();
        if (activity.finAppletContainer.canGoBack()) {
            int textColor = getNavigationBarTextColor(pagePath);
            navigationBar.applyBackArrowIf(getContext(), textColor, false);
        } else {
            navigationBar.updateNavigationIcon(false);
        }
    }

    /**
     * Fallback for the disable-pull-down event when it names no web view ids.
     */
    private void onPageShow() {
        if (currentPage == null) {
            return;
        }
        currentPage.disablePullDown();
    }

    public AppConfig getAppConfig() {
        return appConfig;
    }

    public RelativeLayout getButtonContainer() {
        if (navigationBar == null) {
            return null;
        }
        return navigationBar.getButtonContainer();
    }

    public PageView2 getCurrentPageCore() {
        return currentPage;
    }

    public String getHtmlWebViewUrl() {
        if (currentPage == null) {
            return null;
        }
        return currentPage.getHtmlWebViewUrl();
    }

    public String getHtmlWebViewUserAgent() {
        return currentPage == null ? null : currentPage.getHtmlWebViewUserAgent();
    }

    public String getPagePath() {
        return pagePath;
    }

    public Pair<Integer, Integer> getSelectedTextRange() {
        if (currentPage == null) {
            return null;
        }

        return currentPage.getSelectedTextRange();
    }

    /**
     * Returns 0 when there is no tab bar. View.getHeight is also 0 before the first layout pass.
     */
    public int getTabBarHeight() {
        if (tabBar == null) {
            return 0;
        }
        return tabBar.getHeight();
    }

    /**
     * Returns 0 when there is no current page. getWebViewIdOf returns the same value for a null
     * web view.
     */
    public int getWebViewId() {
        if (currentPage == null) {
            return 0;
        }
        return getWebViewIdOf(currentPage.getPageWebView());
    }

    public void switchTab(String pagePath) {
        switchToPage(pagePath, "switchTab");
    }

    public boolean hasAlertMessage() {
        return alertMessage != null;
    }

    /** Closes the current page's fullscreen video container if it is shown; true when it was. */
    public boolean consumePageContainerShown() {
        return currentPage != null && currentPage.consumePageContainerShown();
    }

    /**
     * Only the top page resets its navigation icon and applies the gesture setting, with
     * swipe-to-close turned off when the UI config disables it.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        FinAppTrace.d("Page", String.format("view@%s onAttachedToWindow()", getWebViewId()));
        if (topPageChecker.isPageOnTop(this)) {
            navigationBar.updateNavigationIcon(false);

            boolean enableGesture = true;
            FinAppConfig.UIConfig uiConfig = finAppConfig.getUiConfig();
            if (uiConfig != null && uiConfig.isDisableSlideCloseAppletGesture()) {
                enableGesture = false;
            }
            setEnableGesture(enableGesture);
        }
    }

    /**
     * Hides the soft keyboard using this view's window token, then undoes the lifecycle
     * registration made in initContentView.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        FinAppTrace.d("Page", String.format("view@%s onDetachedFromWindow()", getWebViewId()));
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        removeLifecycleHelper(lifecycleHelper);
    }

    /**
     * Called when the page is shown again after the page above it is popped. It replays
     * DOM-content-loaded with the "navigateBack" open type, then restores the status bar colors
     * and orientation. The navigation bar layout is not reapplied here.
     */
    public void navigateBack() {
        FinAppTrace.d("Page", String.format("Page route onNavigateBack view@%s", getWebViewId()));
        if (currentPage != null) {
            currentPage.setOpenType("navigateBack");
            currentPage.onDomContentLoaded();
        }
        applyNavigationBarColors(pagePath);
        setRequestedOrientation(pagePath);
    }

    /**
     * Unlike most methods here, this one does not check for a missing page, so currentPage must be
     * non-null.
     */
    public void resumeCurrentPage() {
        currentPage.pauseVideoPlayer();
    }

    /**
     * currentPage must be non-null here as well.
     */
    public void suspendCurrentPage() {
        currentPage.stopVideoPlayer();
    }

    /**
     * Every child page dispatches its app route event, including hidden tab pages.
     */
    public void resetPageStates() {
        for (int i = 0, count = webLayout.getChildCount(); i < count; ++i) {
            PageView2 page = (PageView2) webLayout.getChildAt(i);
            page.dispatchAppRouteEvent();
        }
    }

    /**
     * Colors both the page and its refresh header when that header is a View, so the area
     * uncovered by a pull-down matches the page.
     */
    public void setBackgroundColor(String color) {
        if (currentPage == null) {
            return;
        }
        currentPage.setBackgroundColor(ColorUtils.parseColor(color));
        RefreshHeader header = currentPage.finRefreshLayout.getHeader();
        if (header instanceof View) {
            ((View) header).setBackgroundColor(ColorUtils.parseColor(color));
        }
    }

    /**
     * Only a DefaultRefreshHeader has its text recolored. "light" gives white, and any other
     * value, including null, gives black.
     */
    public void setBackgroundTextStyle(String backgroundTextStyle) {
        if (currentPage == null) {
            return;
        }
        RefreshHeader header = currentPage.finRefreshLayout.getHeader();
        if (header instanceof DefaultRefreshHeader) {
            ((DefaultRefreshHeader) header).getTextView()
                    .setTextColor("light".equals(backgroundTextStyle) ? Color.WHITE : Color.BLACK);
        }
    }

    public void setCoverVisibility(boolean visibility) {
        if (coverLayout == null) {
            return;
        }
        if (visibility) {
            coverLayout.setVisibility(View.VISIBLE);
        } else {
            coverLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Enabling on the top page still respects the UI config switch that disables swipe-to-close.
     * Pages below the top enable the gesture unconditionally, and disabling always passes through.
     */
    @Override
    public void setEnableGesture(boolean enableGesture) {
        if (enableGesture) {
            if (topPageChecker.isPageOnTop(this)) {
                boolean enable = true;
                FinAppConfig.UIConfig uiConfig = finAppConfig.getUiConfig();
                if (uiConfig != null && uiConfig.isDisableSlideCloseAppletGesture()) {
                    enable = false;
                }
                super.setEnableGesture(enable);
            } else {
                super.setEnableGesture(true);
            }
        } else {
            super.setEnableGesture(false);
        }
    }

    public void setNavigationBarTitle(String title) {
        FinAppTrace.d("Page", String.format("setNavigationBarTitle view@%s", getWebViewId()));
        // Storing the title per path lets applyPageNavigation restore it after a tab switch
        // instead of reverting to the configured text.
        pageTitles.put(pagePath, title);
        navigationBar.setTitle(title);
    }

    /**
     * currentPage must be non-null, because it is dereferenced without a check.
     */
    public boolean canSwipeBack() {
        return currentPage.onBackPressed();
    }

    public void showNavigationBarLoading() {
        navigationBar.showProgress();
    }

    public void showForwardMenu() {
        if (moreMenu == null) {
            return;
        }
        moreMenu.setShowForwardMenuByAppletApi(true);
    }

    /**
     * Returns true whenever a current page exists, even when no refresh starts because the page is
     * disabled or already refreshing. It returns false only when there is no page.
     */
    public boolean startPullDownRefresh() {
        if (currentPage == null) {
            return false;
        }
        if (currentPage.isEnabled() && !currentPage.finRefreshLayout.isRefreshing()) {
            currentPage.finRefreshLayout.startRefresh(true);
        }
        return true;
    }

    /**
     * Returns true whenever a current page exists, whether or not a refresh was actually running.
     */
    public boolean stopPullDownRefresh() {
        if (currentPage == null) {
            return false;
        }
        if (currentPage.finRefreshLayout.isRefreshing()) {
            currentPage.finRefreshLayout.finishRefresh();
        }
        return true;
    }

    /**
     * Puts the tab bar in the top or bottom slot as AppConfig says, then builds one PageView2 per
     * tab item so that child order follows tab order. A null item list produces no pages.
     */
    private void initTabBar(Context context, String pagePath) {
        tabBar = new TabBar(context, appConfig);
        tabBar.setTabBarListener(this);
        LinearLayout topLayout = findViewById(R.id.top_layout);
        LinearLayout bottomLayout = findViewById(R.id.bottom_layout);
        if (appConfig.isTopTabBar()) {
            topLayout.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.GONE);
            topLayout.addView(tabBar, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            setTopLayout(pagePath);
        } else {
            topLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.VISIBLE);
            bottomLayout.addView(tabBar, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        List<TabItemInfo> tabItemList = appConfig.getTabItemList();
        int tabItemCount = tabItemList == null ? 0 : tabItemList.size();
        for (int i = 0; i < tabItemCount; i++) {
            TabItemInfo tabItem = tabItemList.get(i);
            // The tab whose path equals the path part of the launch path receives the full launch
            // path, so its query survives. For example, a launch path of "pages/home?x=1" parses
            // to the path "pages/home", which matches a tab "pages/home", so that page gets
            // "pages/home?x=1".
            String path = tabItem == null ? null : tabItem.pagePath;
            Uri parsedPath = Uri.parse(pagePath);
            if (parsedPath.getPath().equals(path)) {
                path = pagePath;
            }
            // createPageView also sets currentPage, so each iteration overwrites it.
            PageView2 pageView = createPageView(context, path);
            webLayout.addView(pageView, new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Linear search over the children by web view id. It returns null when no child matches.
     */
    private PageView2 getPageByWebViewId(int webViewId) {
        for (int i = 0, count = webLayout.getChildCount(); i < count; ++i) {
            PageView2 page = (PageView2) webLayout.getChildAt(i);
            if (page.getPageWebView().getViewId() == webViewId) {
                return page;
            }
        }
        return null;
    }

    /**
     * While the current page shows its HTML web layout, a configured "custom" style is treated as
     * "default", so the navigation bar is laid out in the full-width slot. All other styles pass
     * through unchanged.
     */
    private String resolveNavigationStyle(String pagePath) {
        String originalNavigationStyle = appConfig.getNavigationStyle(pagePath);
        if (currentPage != null && currentPage.isHtmlWebLayoutVisible()) {
            if ("custom".equals(originalNavigationStyle)) {
                return "default";
            }
        }
        return originalNavigationStyle;
    }

    /**
     * Compares only the path parts of the request and the web view tag, so queries are ignored and
     * "a/b?x=1" matches a tag "a/b". Unlike switchToPage it does not normalize, so "/a/b" and
     * "a/b" do not match.
     */
    private PageView2 findPageByPath(String pagePath) {
        for (int i = 0, count = webLayout.getChildCount(); i < count; ++i) {
            PageView2 page = (PageView2) webLayout.getChildAt(i);
            PageWebView webView = page.getPageWebView();
            Object tag = webView.getTag();
            if (tag != null && TextUtils.equals(Uri.parse(pagePath).getPath(), Uri.parse(tag.toString()).getPath())) {
                return page;
            }
        }
        return null;
    }

    private boolean isTabPage(String pagePath) {
        return appConfig.isTabPage(pagePath);
    }

    /**
     * Layout comes first so that the text and background colors are applied to the bar in its
     * final slot.
     */
    private void applyPageNavigation(String pagePath) {
        setNavigationBarLayout(pagePath);
        setNavigationBarTextStyle(pagePath);
        setNavigationBarBackgroundColor(pagePath);

        FinAppConfig.UIConfig uiConfig = finAppConfig.getUiConfig();
        boolean hideBackHome = uiConfig == null ? false : uiConfig.isHideBackHome();
        // The home logo appears only with the default style, on a non-root page, with no tab bar,
        // on the top page, and when the UI config does not hide it. Every other case clears it.
        if ("default".equals(resolveNavigationStyle(pagePath)) && !appConfig.isRootPath(pagePath)
                && tabBar == null
                && topPageChecker.isPageOnTop(this) && !hideBackHome) {
            int textColor = getNavigationBarTextColor(pagePath);
            navigationBar.setHomeLogo(getContext(), textColor);
        } else {
            hideBackHome();
        }
        // For a top page the following call overrides this one, because it runs later with the
        // opposite argument.
        if (appConfig.isDisableNavigationBack(pagePath)) {
            navigationBar.updateNavigationIcon(true);
        }
        if (topPageChecker.isPageOnTop(this)) {
            navigationBar.updateNavigationIcon(false);
        }
        // A title stored through setNavigationBarTitle takes priority over the configured title
        // text.
        String pageTitle = pageTitles.get(pagePath);
        navigationBar.setTitle(pageTitle == null ? appConfig.getNavigationBarTitleText(pagePath) : pageTitle);

        PageView2 page = findPageByPath(pagePath);
        // The more button stays hidden until the page's DOM has loaded, while the close button
        // follows the config in both cases.
        if (page != null && page.getPageWebView().isDomContentLoaded()) {
            navigationBar.setCapsuleButtonsVisible(
                    !appConfig.isHideNavigationBarMoreButton(pagePath),
                    !appConfig.isHideNavigationBarCloseButton(pagePath));
        } else {
            navigationBar.setCapsuleButtonsVisible(false, !appConfig.isHideNavigationBarCloseButton(pagePath));
        }
    }

    /**
     * Checks a pageStyles override first, then falls back to the configured text style, mapping
     * "black" and "white" to hex before parsing. For example, a configured "white" becomes
     * "#ffffff" and is parsed to opaque white.
     */
    public int getNavigationBarTextColor(String pagePath) {
        // -0x7fffffff marks "no color stored for this page"
        int textColor = -0x7fffffff;
        if (pageStyles != null && pageStyles.containsKey(pagePath)) {
            NavigationBarColor color = pageStyles.get(pagePath);
            if (color != null) {
                textColor = color.getFrontColor();
            }
        }
        if (textColor == -0x7fffffff) {
            String textStyle = appConfig.getNavigationBarTextStyle(getContext(), pagePath);
            if ("black".equals(textStyle)) {
                textStyle = "#000000";
            } else if ("white".equals(textStyle)) {
                textStyle = "#ffffff";
            }
            textColor = ColorUtils.parseColor(textStyle);
        }
        return textColor;
    }

    /**
     * A tab launch selects the tab, then preloads the other tab pages starting at child 0 after
     * 100 ms. A non-tab launch goes through loadUrl2. Both clear the back-to-home flag.
     */
    public void onAppLaunch(String pagePath) {
        FinAppTrace.d("Page", String.format("onAppLaunch view@%s (%s)", getWebViewId(), pagePath));
        if (isTabPage(pagePath)) {
            switchToPage(pagePath, "appLaunch");
            webLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    preloadPage(0, false);
                }
            }, 100);
        } else {
            loadUrl2(pagePath, "appLaunch");
        }

        appConfig.setShowBackToHomePage(false);
    }

    public void clearAlertMessage() {
        alertMessage = null;
    }

    /**
     * Same flow as onAppLaunch, except preloading uses the "reLaunch" open type and the
     * back-to-home flag is cleared only when the path is the root path.
     */
    public void onReLaunch2(String pagePath) {
        FinAppTrace.d("Page", String.format("Page route onReLaunch view@%s onReLaunch(%s)", getWebViewId(), pagePath));
        if (isTabPage(pagePath)) {
            switchToPage(pagePath, "reLaunch");
            webLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    preloadPage(0, true);
                }
            }, 100);
        } else {
            loadUrl2(pagePath, "reLaunch");
        }
        if (appConfig.isRootPath(pagePath)) {
            appConfig.setShowBackToHomePage(false);
        }
    }

    /**
     * Hides the tab bar, then loads the path into whichever child's tag path matches it, through
     * loadUrl2.
     */
    public void onRedirectTo(String pagePath) {
        FinAppTrace.d("Page", String.format("Page route onRedirectTo view@%s, url:%s", getWebViewId(), pagePath));
        if (tabBar != null) {
            tabBar.setVisibility(View.GONE);
        }
        loadUrl2(pagePath, "redirectTo");
    }

    /**
     * Resolves both colors for the path and passes them on to the status bar only. The navigation
     * bar's own colors are not touched here.
     */
    public void applyNavigationBarColors(String pagePath) {
        int textColor = getNavigationBarTextColor(pagePath);
        int backgroundColor = getNavigationBarBackgroundColor(pagePath);
        updateStatusBarStyle(pagePath, textColor, backgroundColor);
    }

    /**
     * Calls hideToast on the current page. It returns false only when there is no page.
     */
    public boolean hideCurrentPageContent() {
        if (currentPage == null) {
            return false;
        }
        currentPage.hideToast();
        return true;
    }

    /**
     * The order matters here. The slots and their top margins come first, the navigation bar and
     * its listeners next, and pagePath is set before the colors are applied. The pages are built
     * after that, and the more menu and swipe content come last because they attach to
     * page_layout.
     */
    private void initViews(Context context, String pagePath) {
        inflate(context, R.layout.fin_applet_page, this);
        customNavBarLayout = findViewById(R.id.custom_navigation_bar_layout);
        defaultNavBarLayout = findViewById(R.id.default_navigation_bar_layout);
        int orientation = ActivityTransitions.getOrientation(context);
        applyCustomNavTopMargin(orientation);
        applyDefaultNavTopMargin(orientation);

        webLayout = findViewById(R.id.web_layout);
        webLayout.setClipChildren(false);
        webLayout.setClipToPadding(false);
        coverLayout = findViewById(R.id.fl_cover);

        navigationBar = new NavigationBar(context);
        // The more button starts hidden, and onInvoke shows it when DOMContentLoaded arrives.
        navigationBar.setCapsuleButtonsVisible(false, !appConfig.isHideNavigationBarCloseButton(pagePath));
        navigationBar.onMoreClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // moreMenu is assigned later, in initMoreMenu, and a click can only happen after
                // construction finishes.
                moreMenu.show();
            }
        };
        navigationBar.onCloseClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing asks the host activity's container to handle it, which requires the
                // context to be a FinAppHomeActivity.
                FinAppHomeActivity activity = (FinAppHomeActivity) getContext();
                activity.finAppletContainer.onNavigationBarCloseButtonClicked();
            }
        };

        this.pagePath = pagePath;
        applyNavigationBarColors(pagePath);

        if (isTabPage(pagePath)) {
            initTabBar(context, pagePath);
        } else {
            addInitialPage(context);
        }

        initMoreMenu();
        initContentView();
    }

    private void applyTabBarOrientation(int orientation) {
        if (tabBar == null) {
            return;
        }

        tabBar.updateTabWidths(orientation);
    }

    public void onNavigateTo(String pagePath) {
        FinAppTrace.d("Page", String.format("Page route onNavigateTo view@%s, url:%s", getWebViewId(), pagePath));
        loadUrl2(pagePath, "navigateTo");
    }

    /**
     * In portrait the custom slot is pushed below the status bar by the status bar height. In
     * landscape its margin is 0. The layout params are changed in place.
     */
    private void applyCustomNavTopMargin(int orientation) {
        RelativeLayout.LayoutParams developerNavBarLayoutParam =
                (RelativeLayout.LayoutParams) customNavBarLayout.getLayoutParams();
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            developerNavBarLayoutParam.topMargin = ActivityTransitions.getStatusBarHeight(getContext());
        } else {
            developerNavBarLayoutParam.topMargin = 0;
        }
    }

    /**
     * Used for a page without tabs. It creates exactly one child for pagePath, and that child also
     * becomes currentPage.
     */
    private void addInitialPage(Context context) {
        webLayout = findViewById(R.id.web_layout);
        PageView2 pageView = createPageView(context, pagePath);
        webLayout.addView(pageView, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    private void resumePageById(int webViewId) {
        PageView2 page = getPageByWebViewId(webViewId);
        if (page == null) {
            return;
        }
        page.disablePullDown();
    }

    /**
     * Calls disablePullDown on each page named in params, or on the current page when params name
     * none.
     */
    private void handleDisablePullDown(String params) {
        forEachWebViewId(params, new Function0<Void>() {
            @Override
            public Void invoke() {
                onPageShow();
                return null;
            }
        }, new Function1<Integer, Void>() {
            @Override
            public Void invoke(Integer webViewId) {
                resumePageById(webViewId);
                return null;
            }
        });
    }

    public void hideMoreMenu() {
        if (moreMenu == null) {
            return;
        }
        moreMenu.setShowForwardMenuByAppletApi(false);
    }

    /**
     * Steps back in the HTML web layout's history first. When there is nothing to go back to, it
     * pauses the video player and returns false so the caller handles the back press.
     */
    public boolean handleBackPress() {
        if (currentPage == null) {
            return false;
        }
        boolean backPressed = currentPage.getHtmlWebLayout().goBackIfPossible();
        if (!backPressed) {
            currentPage.pauseVideoPlayer();
        }
        return backPressed;
    }

    public Boolean isCurrentNavigationDefault() {
        return isDefaultNavigationStyle(pagePath);
    }

    /**
     * Each new page becomes currentPage. The callback captures the pagePath argument, so each
     * page's callback knows its own path.
     */
    private PageView2 createPageView(Context context, final String pagePath) {
        currentPage = new PageView2((FinAppHomeActivity) context, appConfig, serviceBridge, apiInvoker,
                this, pagePath, eventListener, this, new HtmlWebLayout.WebLayoutCallback() {
            @Override
            public void onHistoryUpdated() {
                refreshNavigationBarButtons();
            }

            @Override
            public void onReceivedTitle(String title) {
                // Whether titles are fixed is read for the page now shown, not for the captured
                // path.
                if (appConfig.isNavigationBarTitleFixed(PageView.this.pagePath)) {
                    return;
                }
                // A received title is applied only while the current page's tag equals this page's
                // path, so titles from pages that are not current are dropped.
                if (currentPage.getPageWebView().getTag().equals(pagePath)) {
                    navigationBar.setTitle(title);
                }
            }
        });
        return currentPage;
    }

    private Boolean isDefaultNavigationStyle(String pagePath) {
        String navigationStyle = resolveNavigationStyle(pagePath);
        return "default".equals(navigationStyle);
    }

    public void hideNavigationBarLoading() {
        navigationBar.hideProgress();
    }

    /**
     * In portrait, or in float mode, the menu's top is also aligned to content_layout. In
     * landscape that rule is removed, leaving only the bottom alignment set in initMoreMenu.
     */
    private void applyMoreMenuOrientation(int orientation) {
        if (moreMenu == null) {
            return;
        }
        moreMenu.onOrientationChanged(orientation);
        RelativeLayout.LayoutParams moreMenuLayoutParam =
                (RelativeLayout.LayoutParams) moreMenu.getLayoutParams();
        boolean isFloatModel = finAppConfig.isFloatModel();
        if (orientation == Configuration.ORIENTATION_PORTRAIT
                || isFloatModel) {
            moreMenuLayoutParam.addRule(RelativeLayout.ALIGN_TOP, R.id.content_layout);
        } else {
            moreMenuLayoutParam.removeRule(RelativeLayout.ALIGN_TOP);
        }
    }

    public boolean isCurrentTabPage() {
        return isTabPage(pagePath);
    }

    /**
     * Same contract as the no-argument version, except the page is looked up by web view id, and
     * an unknown id returns false.
     */
    public boolean startPullDownRefresh(int webViewId) {
        PageView2 page = getPageByWebViewId(webViewId);
        if (page == null) {
            return false;
        }
        if (page.isEnabled() && !page.finRefreshLayout.isRefreshing()) {
            page.finRefreshLayout.startRefresh(true);
        }
        return true;
    }

    public boolean stopPullDownRefresh(int webViewId) {
        PageView2 page = getPageByWebViewId(webViewId);
        if (page == null) {
            return false;
        }
        if (page.finRefreshLayout.isRefreshing()) {
            page.finRefreshLayout.finishRefresh();
        }
        return true;
    }

    public void hideBackHome() {
        navigationBar.clearHomeLogo();
    }

    /**
     * Same margin rule as the custom slot, applied to the default slot.
     */
    private void applyDefaultNavTopMargin(int orientation) {
        RelativeLayout.LayoutParams developerNavBarLayoutParam =
                (RelativeLayout.LayoutParams) defaultNavBarLayout.getLayoutParams();
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            developerNavBarLayoutParam.topMargin = ActivityTransitions.getStatusBarHeight(getContext());
        } else {
            developerNavBarLayoutParam.topMargin = 0;
        }
    }

    /**
     * True only when the HTML web layout has history to go back to. shouldInterceptBack uses this
     * so that a swipe yields to that history.
     */
    public boolean isHtmlWebLayoutActive() {
        if (currentPage == null) {
            return false;
        }
        return currentPage.getHtmlWebLayout().canGoBackInHistory();
    }

    /**
     * Works like the text color getter, except that any configured value not starting with "#"
     * also becomes white. For example, "red" becomes "#ffffff", "black" becomes "#000000", and
     * "#ff0000" is kept as it is.
     */
    public int getNavigationBarBackgroundColor(String pagePath) {
        // -0x7fffffff marks "no color stored for this page"
        int backgroundColor = -0x7fffffff;
        if (pageStyles != null && pageStyles.containsKey(pagePath)) {
            NavigationBarColor color = pageStyles.get(pagePath);
            if (color != null) {
                backgroundColor = color.getBackgroundColor();
            }
        }
        if (backgroundColor == -0x7fffffff) {
            String backgroundStyle = appConfig.getNavigationBarBackgroundColor(getContext(), pagePath);
            if ("black".equals(backgroundStyle)) {
                backgroundStyle = "#000000";
            } else if ("white".equals(backgroundStyle) || (backgroundStyle != null && !backgroundStyle.startsWith("#"))) {
                backgroundStyle = "#ffffff";
            }
            backgroundColor = ColorUtils.parseColor(backgroundStyle);

        }
        return backgroundColor;
    }

    /**
     * The swipe intercept is declined while the HTML web layout can still go back in its history.
     */
    @Override
    public boolean shouldInterceptBack() {
        return super.shouldInterceptBack() && !isHtmlWebLayoutActive();
    }

    /**
     * Shows a dialog only when a message is set. Cancel just dismisses it, and the message is not
     * cleared here.
     */
    public void showAlertDialog(DialogInterface.OnClickListener onOkClickListener) {
        if (hasAlertMessage()) {
            AlertDialog dialog = new AlertDialog.Builder(getContext())
                    .setMessage(alertMessage)
                    .setPositiveButton(android.R.string.ok, onOkClickListener)
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
            dialog.show();
        }
    }

    /**
     * Acts only when the context is a FinAppHomeActivity and float mode is off. Landscape uses the
     * landscape style and ignores both colors, the default style applies both colors, and other
     * styles pass only the background.
     */
    public void updateStatusBarStyle(String pagePath, int textColor, int backgroundColor) {
        Context context = getContext();
        if (context instanceof FinAppHomeActivity) {
            if (finAppConfig.isFloatModel()) {
                return;
            }
            boolean defaultNavigation = isDefaultNavigationStyle(pagePath);
            FinAppHomeActivity fragmentActivity = (FinAppHomeActivity) context;
            int orientation = ActivityTransitions.getOrientation(fragmentActivity);
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                ActivityHelper.applyLandscapeStatusBar(fragmentActivity);
            } else if (defaultNavigation) {
                ActivityHelper.applyStatusBarColors(fragmentActivity,
                        textColor, backgroundColor);
            } else {
                ActivityHelper.applyCustomStatusBar(fragmentActivity, backgroundColor);
            }
        }
    }

    /**
     * Walks every child. Non-matching pages stop refreshing and are hidden, and the matching page
     * is shown, marked as not preloaded and made current. If several children match, the last one
     * ends up current.
     */
    private void switchToPage(String pagePath, String action) {
        Uri uri = Uri.parse(pagePath);
        // Paths are compared without a leading "/", a query or ".html", as the tab items hold them.
        String path = AppConfig.normalize(uri.getPath());
        if (tabBar != null) {
            tabBar.selectTab(path);
        }
        if (appConfig.isTopTabBar()) {
            setTopLayout(pagePath);
        }
        for (int i = 0, count = webLayout.getChildCount(); i < count; i++) {
            PageView2 page = (PageView2) webLayout.getChildAt(i);
            PageWebView webView = page.getPageWebView();
            Object tag = webView.getTag();
            // A child with a null tag is always hidden.
            if (tag == null || !TextUtils.equals(path, AppConfig.normalize(Uri.parse(tag.toString()).getPath()))) {
                page.finRefreshLayout.finishRefresh();
                page.setVisibility(View.GONE);
            } else {
                page.setPreload(false);
                page.setVisibility(View.VISIBLE);
                currentPage = page;
                // A page that has never loaded goes through the deferred loadUrl2 path. A loaded
                // page is restyled at once and replays its DOM-content-loaded step with the new
                // open type.
                if (TextUtils.isEmpty(webView.getUrl())) {
                    loadUrl2(pagePath, action);
                } else {
                    this.pagePath = pagePath;
                    page.setOpenType(action);
                    setBackgroundColor(appConfig.getBackgroundColor(getContext(), pagePath));
                    setBackgroundTextStyle(appConfig.getBackgroundTextStyle(getContext(), pagePath));
                    applyNavigationBarColors(pagePath);
                    applyPageNavigation(pagePath);
                    setRequestedOrientation(pagePath);
                    page.onDomContentLoaded();
                }
            }
        }
    }

    @Override
    public boolean isTopPage() {
        return topPageChecker.isPageOnTop(this);
    }

    public void setAlertMessage(String alertMessage) {
        this.alertMessage = alertMessage;
    }

    /**
     * On DOMContentLoaded it shows the capsule buttons as configured. It applies orientation for
     * "appLaunch" here, because applyPageStyle skips orientation for that open type.
     */
    @Override
    public void onInvoke(PageView2 page, String event, String params, String viewIds) {
        FinAppTrace.d("Page", String.format("view@%s publish(), event=%s, params=%s, viewIds=%s",
                getWebViewIdOf(page.getPageWebView()), event, params, viewIds));
        if ("custom_event_DOMContentLoaded".equals(event)) {
            FinAppTrace.d("Page", "custom_event_DOMContentLoaded");
            navigationBar.setCapsuleButtonsVisible(
                    !appConfig.isHideNavigationBarMoreButton(pagePath),
                    !appConfig.isHideNavigationBarCloseButton(pagePath));
            String openType = page.getOpenType();
            if ("appLaunch".equals(openType)) {
                setRequestedOrientation(pagePath);
            }
            // domLoaded is set only inside the delayed task, so each further DOMContentLoaded that
            // arrives within the second also schedules a task.
            if (!domLoaded) {
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        domLoaded = true;
                        if (tabBar != null) {
                            TabItemView tabItemView
                                    = tabBar.getCurrentTabItemView();
                            if (tabItemView != null) {
                                String tabItemPath = tabItemView.getPagePath();
                                // Tab taps before domLoaded only move the tab selection, so this
                                // catches up by switching to the selected tab when it differs from
                                // the shown path.
                                if (!TextUtils.equals(tabItemPath, Uri.parse(pagePath).getPath())) {
                                    switchTab(tabItemPath);
                                }
                            }
                        }
                    }
                }, 1000);
            }
        }
    }

    /**
     * Inserting an HTML web view can change the resolved style from "custom" to "default", so the
     * colors and the whole navigation bar are reapplied. Removal only re-lays out the bar.
     */
    @Override
    public void onPublish(PageView2 page, String event, String params, String pageIds) {
        FinAppTrace.d("Page", String.format("view@%s invoke(), event=%s, params=%s, callbackIds=%s",
                getWebViewIdOf(page.getPageWebView()), event, params, pageIds));
        if ("insertHTMLWebView".equals(event)) {
            applyNavigationBarColors(pagePath);
            applyPageNavigation(pagePath);
        } else if ("removeHTMLWebView".equals(event)) {
            setNavigationBarLayout(pagePath);
        } else if ("enablePullDownRefresh".equals(event)) {
            handleEnablePullDown(params);
        } else if ("disablePullDownRefresh".equals(event)) {
            handleDisablePullDown(params);
        }
    }

    /**
     * A null page is ignored.
     */
    private void publishToPage(PageView2 page, String event, String params) {
        if (page == null) {
            return;
        }
        page.subscribeEvent(event, params);
    }

    /**
     * Null or empty ids do nothing. Each child whose id appears gets subscribeEvent once, because
     * the break stops repeats, so ids {3, 3} still deliver to page 3 only once.
     */
    public void webSubscribeToPages(String event, String params, int[] webViewIds) {
        FinAppTrace.d("Page", String.format("webSubscribeHandler('%s',%s)", event, params));
        if (webViewIds == null || webViewIds.length == 0) {
            return;
        }
        for (int i = 0, count = webLayout.getChildCount(); i < count; ++i) {
            PageView2 page = (PageView2) webLayout.getChildAt(i);
            PageWebView webView = page.getPageWebView();
            for (int id : webViewIds) {
                if (id == webView.getViewId()) {
                    publishToPage(page, event, params);
                    break;
                }
            }
        }
    }

    /**
     * The callback is bound to the current page only, and the call is ignored when no page exists.
     */
    public void setPageCallback(String event, ICallback kernelCallback) {
        if (currentPage == null) {
            return;
        }
        currentPage.bindNativeCallback(event, kernelCallback);
    }

    public void subscribeOnPage(PageView2 page, String event, String params) {
        if (page == null) {
            return;
        }
        page.callSubscribeHandler(event, params);
    }

    /**
     * Before domLoaded a tap only selects the tab visually, with no event sent and no switch.
     * Afterwards it notifies the service with the id of the page being left, then switches tab.
     * For example, the payload could be {"index":1,"pagePath":"pages/b","text":"B"}.
     */
    @Override
    public void onTabItemClick(int index, TabItemInfo tabItem) {
        if (tabItem == null) {
            return;
        }

        String pagePath = tabItem.pagePath;

        if (!domLoaded) {
            if (tabBar != null) {
                tabBar.selectTab(pagePath);
            }
            return;
        }
        JSONObject item = new JSONObject();
        try {
            item.put("index", index);
            item.put("pagePath", pagePath);
            item.put("text", tabItem.text);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        notifyServiceHandler("onTabItemTap", item.toString(), getWebViewId());
        switchTab(pagePath);
    }

    /**
     * Works through the children one at a time, 100 ms apart. It skips untagged pages and the page
     * whose tag exactly equals pagePath, query included, and loads or injects the rest depending
     * on the data source flag.
     */
    private void preloadPage(final int index, final boolean isReLaunch) {
        if (index >= webLayout.getChildCount()) {
            return;
        }

        PageView2 page = (PageView2) webLayout.getChildAt(index);
        Object tag = page.getPageWebView().getTag();
        // The comparison is an exact string match. The launched tab's tag holds the full launch
        // path from initTabBar, so "pages/a?x=1" matches itself and is skipped.
        if (tag != null && !TextUtils.equals(pagePath, tag.toString())) {
            page.setPreload(true);

            if (FinAppDataSource.AppletStateUtils.shouldInjectPageHtml() == false) {
                String openType = isReLaunch ? "reLaunch" : "appLaunch";
                page.loadContent(openType);
            } else {
                page.injectPageHtml();
            }
        }
        final int next = index + 1;
        if (next < webLayout.getChildCount()) {
            webLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    preloadPage(next, isReLaunch);
                }
            }, 100);
        }
    }

    /**
     * Reapplies every orientation-dependent layout rule, so it is meant to be called when the
     * configuration changes.
     */
    public void applyLayoutMargins(int orientation) {
        applyMoreMenuOrientation(orientation);
        applyTabBarOrientation(orientation);
        applyCustomNavTopMargin(orientation);
        applyDefaultNavTopMargin(orientation);
    }

    /**
     * Forwards to the event listener, which must be non-null.
     */
    private void notifyServiceHandler(String event, String params, int webViewId) {
        eventListener.notifyServiceSubscribeHandler(event, params, webViewId);
    }

    /**
     * Checks that the shown page is a tab page, then whether any child's tag path matches
     * pageName.
     */
    public boolean hasTabPageItem(String pageName) {
        if (appConfig.isTabPage(pagePath)) {
            PageView2 page = findPageByPath(pageName);
            return page != null;
        }
        return false;
    }

    /**
     * Sets the background, header text, status bar and navigation bar, in that order, then loads
     * content into the child whose path matches. Nothing is loaded when no child matches.
     */
    private void applyPageStyle(String pagePath, String openType) {
        setBackgroundColor(appConfig.getBackgroundColor(getContext(), pagePath));
        setBackgroundTextStyle(appConfig.getBackgroundTextStyle(getContext(), pagePath));
        applyNavigationBarColors(pagePath);
        applyPageNavigation(pagePath);
        // For "appLaunch", orientation is applied later in onInvoke, once DOMContentLoaded
        // arrives.
        if (!"appLaunch".equals(openType)) {
            setRequestedOrientation(pagePath);
        }
        PageView2 page = findPageByPath(pagePath);
        if (page != null) {
            page.loadContent(openType);
        }
    }

    /**
     * True when some child's web view has this id.
     */
    public boolean hasPageById(int webViewId) {
        return getPageByWebViewId(webViewId) != null;
    }

    /**
     * Uses the same id matching as webSubscribeToPages, but calls callSubscribeHandler on each
     * matched page.
     */
    public void subscribeOnPages(String event, String params, int[] webViewIds) {
        FinAppTrace.d("Page", String.format("subscribeHandler('%s',%s)", event, params));
        if (webViewIds == null || webViewIds.length == 0) {
            return;
        }
        for (int i = 0, count = webLayout.getChildCount(); i < count; ++i) {
            PageView2 page = (PageView2) webLayout.getChildAt(i);
            PageWebView webView = page.getPageWebView();
            for (int id : webViewIds) {
                if (id == webView.getViewId()) {
                    subscribeOnPage(page, event, params);
                    break;
                }
            }
        }
    }

    /**
     * Does nothing when there is no current page, and the callback is not invoked in that case
     * either.
     */
    public void webSubscribeCallback(String event, String params, int webViewId, ValueCallback<String> callback) {
        if (currentPage != null) {
            FinAppTrace.d("Page", String.format("page webSubscribeCallBackHandler('%s',%s,%s)", event, params, webViewId));
            // The event is placed inside single quotes and params is inserted as a raw expression,
            // so params must be valid JavaScript such as JSON. For example, event "a", params
            // {"k":1} and id 5 give subscribeHandler('a',{"k":1},5).
            String javascript = String.format("javascript:FinChatJSBridge.subscribeHandler('%s',%s,%s)", event, params, webViewId);
            HtmlWebLayout htmlWebLayout = currentPage.getHtmlWebLayout();
            htmlWebLayout.evaluateJavascript(javascript, callback);
        }
    }

    /**
     * Ignores an empty or null path. pagePath is set at once, while styling is posted to run
     * later.
     */
    public void loadUrl2(final String pagePath, final String openType) {
        FinAppTrace.d("Page", String.format("loadUrl(%s, %s) view@%s", pagePath, openType, getWebViewId()));
        if (TextUtils.isEmpty(pagePath)) {
            return;
        }
        this.pagePath = pagePath;
        post(new Runnable() {
            @Override
            public void run() {
                // The field is read when the task runs, so a later call made before this task runs
                // changes the path used, while each task keeps its own openType.
                applyPageStyle(PageView.this.pagePath, openType);
            }
        });
    }

    public boolean refreshPageById(int webViewId) {
        PageView2 page = getPageByWebViewId(webViewId);
        if (page == null) {
            return false;
        }
        page.hideToast();
        return true;
    }

    /**
     * With a single value, ObjectAnimator animates scrollY from its current value to scrollTop
     * over duration milliseconds.
     */
    public void scrollPageTo(int scrollTop, int duration) {
        if (currentPage == null) {
            return;
        }

        PageWebView pageWebView = currentPage.getPageWebView();
        ObjectAnimator animator = ObjectAnimator.ofInt(pageWebView, "scrollY", new int[]{scrollTop});
        animator.setDuration(duration).start();
    }

    /**
     * Applies new colors at once when the style is not "default" or the duration is not positive.
     * Otherwise it animates from the previous colors to the new ones.
     */
    public void animateNavigationBar(final String frontColor, final String backgroundColor,
                                     int duration, String timingFunc) {
        final FinAppHomeActivity activity = (FinAppHomeActivity) getContext();
        final int frontColorArgb = ColorUtils.parseColor(frontColor);
        final int backgroundColorArgb = ColorUtils.parseColor(backgroundColor);
        if (!isDefaultNavigationStyle(pagePath) || duration <= 0) {
            navigationBar.setTitleTextColor(frontColorArgb);
            navigationBar.setBackgroundColor(backgroundColorArgb);
            navigationBar.clearButtonColorFilter();

            // Only the exact string "#ffffff" selects the light button style, so "#FFFFFF" gives
            // the dark style.
            if ("#ffffff".equals(frontColor)) {
                navigationBar.setButtonStyle("light");
            } else {
                navigationBar.setButtonStyle("dark");
            }
            NavigationBarColor color = new NavigationBarColor(frontColorArgb, backgroundColorArgb);
            pageStyles.put(pagePath, color);
            applyNavigationBarColors(pagePath);
            return;
        }
        // newColor is stored at once and updated on every frame, so the color getters return
        // in-between colors while the animation runs.
        final NavigationBarColor oldColor = pageStyles.get(pagePath);
        final NavigationBarColor newColor = new NavigationBarColor(-1, -1);
        pageStyles.put(pagePath, newColor);

        // The starting text color is the previous override if there is one. Otherwise it is -1,
        // opaque white in ARGB, when the configured style is "white", and opaque black in every
        // other case.
        int frontColorFrom = -1;
        if (oldColor != null) {
            frontColorFrom = oldColor.getFrontColor();
        } else if (!"white".equals(appConfig.getNavigationBarTextStyle(getContext(), pagePath))) {
            frontColorFrom = -16777216;
        }
        newColor.setFrontColor(frontColorFrom);
        PropertyValuesHolder titleTextColor = PropertyValuesHolder.ofInt("titleTextColor",
                frontColorFrom, frontColorArgb);
        titleTextColor.setEvaluator(new ArgbEvaluator());

        int backgroundColorFrom = -1;
        if (oldColor != null) {
            backgroundColorFrom = oldColor.getBackgroundColor();
        } else {
            // Without an earlier override, the animation starts from the configured background
            // color.
            backgroundColorFrom = ColorUtils.parseColor(appConfig.getNavigationBarBackgroundColor(getContext(), pagePath));
        }
        newColor.setBackgroundColor(backgroundColorFrom);
        PropertyValuesHolder backgroundColorColor = PropertyValuesHolder.ofInt("backgroundColor",
                backgroundColorFrom, backgroundColorArgb);
        backgroundColorColor.setEvaluator(new ArgbEvaluator());

        String buttonStyle = navigationBar.getMButtonStyle();
        FinAppConfig.UIConfig.CapsuleConfig capsuleConfig = navigationBar.getCapsuleConfig();
        int buttonColorFrom = -1;
        int containerColorFrom = capsuleConfig.capsuleBgLightColor;
        int dividerColorFrom = capsuleConfig.capsuleDividerLightColor;
        // The starting capsule colors follow the current button style, and the target colors below
        // follow whether the new front color is light.
        if ("light".equals(buttonStyle)) {
            buttonColorFrom = -1;
            containerColorFrom = capsuleConfig.capsuleBgLightColor;
            dividerColorFrom = capsuleConfig.capsuleDividerLightColor;
        } else {
            buttonColorFrom = -16777216;
            containerColorFrom = capsuleConfig.capsuleBgDarkColor;
            dividerColorFrom = capsuleConfig.capsuleDividerDarkColor;
        }
        int buttonColorTo = -1;
        int containerColorTo = capsuleConfig.capsuleBgLightColor;
        int dividerColorTo = capsuleConfig.capsuleDividerLightColor;
        if (ColorUtils.isLightColor(frontColorArgb)) {
            buttonColorTo = -1;
            containerColorTo = capsuleConfig.capsuleBgLightColor;
            dividerColorTo = capsuleConfig.capsuleDividerLightColor;
        } else {
            buttonColorTo = -16777216;
            containerColorTo = capsuleConfig.capsuleBgDarkColor;
            dividerColorTo = capsuleConfig.capsuleDividerDarkColor;
        }
        PropertyValuesHolder buttonColorColor = PropertyValuesHolder.ofInt("buttonColorFilter",
                buttonColorFrom, buttonColorTo);
        buttonColorColor.setEvaluator(new ArgbEvaluator());

        PropertyValuesHolder containerColor = PropertyValuesHolder.ofInt("buttonContainerColor",
                containerColorFrom, containerColorTo);
        containerColor.setEvaluator(new ArgbEvaluator());

        PropertyValuesHolder dividerColor = PropertyValuesHolder.ofInt("buttonDividerColor",
                dividerColorFrom, dividerColorTo);
        dividerColor.setEvaluator(new ArgbEvaluator());

        // A cancelled animator also fires onAnimationEnd, so the previous animation's end handler
        // runs before the new animation starts.
        if (navAnimator != null) {
            navAnimator.cancel();
        }
        // ObjectAnimator drives the properties by name, so navigationBar must expose
        // setTitleTextColor and setBackgroundColor setters that take an int.
        navAnimator = ObjectAnimator.ofPropertyValuesHolder(navigationBar, titleTextColor, backgroundColorColor);
        navAnimator.setDuration(duration);
        navAnimator.setInterpolator(createInterpolator(timingFunc));
        navAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                if (animator == null) {
                    return;
                }
                int titleTextColor = (int) animator.getAnimatedValue("titleTextColor");
                int backgroundColor = (int) animator.getAnimatedValue("backgroundColor");
                newColor.setFrontColor(titleTextColor);
                newColor.setBackgroundColor(backgroundColor);
                int orientation = ActivityTransitions.getOrientation(activity);
                // The status bar follows the animated colors only in portrait.
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    ActivityHelper.applyStatusBarColors(activity,
                            titleTextColor, backgroundColor);
                }
            }
        });
        navAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Settles the button style to match the target color, then pushes the final colors
                // held in newColor to the status bar.
                navigationBar.clearButtonColorFilter();
                if ("#ffffff".equals(frontColor)) {
                    navigationBar.setButtonStyle("light");
                } else {
                    navigationBar.setButtonStyle("dark");
                }
                applyNavigationBarColors(pagePath);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        navAnimator.start();
    }

    /**
     * Calls showToast on the current page with these arguments. It returns false only when there
     * is no page.
     */
    public boolean applyPageVisibility(boolean hidden, String homeLogo) {
        if (currentPage == null) {
            return false;
        }
        currentPage.showToast(hidden, homeLogo);
        return true;
    }

    /**
     * Same as applyPageVisibility, but for the page with this web view id. It returns false when
     * no page has that id.
     */
    public boolean applyPageVisibilityById(int webViewId, boolean hidden, String homeLogo) {
        PageView2 page = getPageByWebViewId(webViewId);
        if (page == null) {
            return false;
        }
        page.showToast(hidden, homeLogo);
        return true;
    }

    /**
     * Expects params shaped like {"webviewIds":[2,5]}, which calls func(2) and then func(5). Empty
     * params, a missing or empty array, or malformed JSON call emptyFun instead, and entries that
     * are not integers are passed as -1.
     */
    private void forEachWebViewId(String params, Function0<Void> emptyFun, Function1<Integer, Void> func) {
        if (TextUtils.isEmpty(params)) {
            emptyFun.invoke();
            return;
        }
        try {
            JSONObject ids = new JSONObject(params);
            JSONArray webViewIds = ids.optJSONArray("webviewIds");
            if (webViewIds == null) {
                emptyFun.invoke();
                return;
            }
            int len = webViewIds.length();
            if (len < 1) {
                emptyFun.invoke();
                return;
            }
            for (int i = 0; i < len; ++i) {
                int webViewId = webViewIds.optInt(i, -1);
                func.invoke(webViewId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            emptyFun.invoke();
        }
    }

    /**
     * Returns 0 for a null web view.
     */
    private int getWebViewIdOf(PageWebView page) {
        return page != null ? page.getViewId() : 0;
    }

    /**
     * Captures the HTML web layout's web view while it is visible, and the page's own web view
     * otherwise. currentPage must be non-null.
     */
    public Bitmap captureScreenshot(boolean fullscreen) {
        PageWebView webView;
        if (currentPage != null && currentPage.isHtmlWebLayoutVisible()) {
            webView = currentPage.getHtmlWebLayout().getWebView();
        } else {
            webView = currentPage.getPageWebView();
        }
        return BitmapLoader.capture((Activity) getContext(), webView, fullscreen);
    }

    /**
     * Like the other tab bar setters below, this does nothing on a page without a tab bar.
     */
    public void setTabItemText(int index, String badge) {
        if (tabBar == null) {
            return;
        }
        tabBar.setTabBadge(index, badge);
    }

    public void setTabItemVisible(int index, boolean dot) {
        if (tabBar == null) {
            return;
        }
        tabBar.setTabDot(index, dot);
    }

    public void setTabBarVisible(boolean visible, boolean animated) {
        if (tabBar == null) {
            return;
        }

        tabBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setTabBarItems(String badgeColor,
                               String selectedBadgeColor,
                               String backgroundColor,
                               String borderStyle) {
        if (tabBar == null) {
            return;
        }
        tabBar.updateColors(badgeColor, selectedBadgeColor, backgroundColor, borderStyle);
    }

    public void setTabBarItemBadge(int index, String text, String iconPath, String selectedIconPath) {
        if (tabBar == null) {
            return;
        }
        tabBar.updateTabItem(index, text, iconPath, selectedIconPath);
    }

    /**
     * Forwards activity results to the current page's HTML web layout, and drops them when there
     * is no page.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (currentPage == null) {
            return;
        }

        HtmlWebLayout htmlWebLayout = currentPage.getHtmlWebLayout();
        htmlWebLayout.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Tells whether a PageView is the top of the page stack. Gesture, navigation icon and
     * home-logo rules depend on the answer.
     */
    public interface TopPageChecker {
        boolean isPageOnTop(PageView pageView);
    }
}
