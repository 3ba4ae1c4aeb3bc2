/*
 * Holds the runtime settings of the applet SDK: credentials, server endpoints, store configs, UI
 * styling, WebView options, and process and foreground-service options. Callers fill a nested
 * Builder, whose setters clean up input: they strip spaces, trim or add slashes, clamp limits, and
 * fall back to MD5. build() then adds a default store entry when the legacy single-server fields
 * are complete, and creates the config. The config keeps its builder and copies every builder
 * field in update(), so setter calls made on that builder after build() reach the config only
 * through Builder.update() or FinAppConfig.update(). Lists, maps, UIConfig and
 * ForegroundServiceConfig are assigned by reference, so builder and config share those objects.
 */
package com.syvonix.lib.applet.client;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import com.syvonix.lib.applet.anim.AnimKt;
import com.syvonix.lib.applet.anim.FadeInAnim;
import com.syvonix.lib.applet.modules.appletloadinglayout.IFinAppletLoadingPage;
import com.syvonix.uniplugins_mopsdk.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

public class FinAppConfig {
    /**
     * Only these two values survive Builder.setEncryptionType; any other input falls back to MD5.
     */
    public static final String ENCRYPTION_TYPE_MD5 = "MD5";
    public static final String ENCRYPTION_TYPE_SM = "SM";
    /**
     * Upper bound and fallback value for Builder.setMaxRunningApplet, and also the builder's
     * default.
     */
    public static final int MAX_RUNNING_APPLET = 5;

    /**
     * Builder default for the interval update limit, kept when setAppletIntervalUpdateLimit is
     * never called.
     */
    private static final int APPLET_INTERVAL_UPDATE_DEFAULT_LIMIT = 3;
    /**
     * Cap applied by Builder.setAppletIntervalUpdateLimit; larger requests are lowered to this
     * value.
     */
    public static final int APPLET_INTERVAL_UPDATE_MAX_LIMIT = 50;

    /**
     * Builder default for webViewMixedContentMode, kept when setWebViewMixedContentMode is never
     * called.
     */
    public static final int MIXED_CONTENT_DEFAULT_MODE = -1;
    /**
     * Every instance field is overwritten from the builder by update(), which the constructor
     * runs, so these initialisers never survive construction.
     */
    private String sdkKey = "";
    private String sdkSecret = "";
    private String sdkFingerprint = "";
    private String apiUrl = "";
    /**
     * Can end up equal to apiUrl when it was left empty and Builder.addDefaultFinStoreConfig added
     * the default store entry.
     */
    private String apmServer = "";
    /**
     * @deprecated 使用{@link #finStoreConfigs}代替。
     */
    @Deprecated
    private String apiPrefix = "";
    private String userId;
    @Deprecated
    private String jwt;

    @Deprecated
    private boolean isGlideWithJWT;

    /**
     * The same list object the builder holds, assigned in update(); when build() added a default
     * entry it sits at index 0.
     */
    private List<FinStoreConfig> finStoreConfigs;

    @Deprecated
    private String accessToken;
    private boolean isDebugMode;
    /**
     * Null unless Builder.setUiConfig was called; isFloatModel checks for that before reading it.
     */
    private UIConfig uiConfig;
    private String customWebViewUserAgent;
    private int webViewMixedContentMode;
    /**
     * Null unless set on the builder; the map is shared, not copied.
     */
    private Map<String, Object> apmExtendInfo;
    /**
     * Always SM or MD5 after construction, because the builder default is MD5 and its setter
     * stores nothing else.
     */
    private String encryptionType;
    private boolean encryptServerData;
    private boolean enableAppletDebug;
    private boolean disableRequestPermissions;
    private List<String> needToRemoveCookiesDomains;
    private boolean disableTbs;
    /**
     * Kept within 0 to APPLET_INTERVAL_UPDATE_MAX_LIMIT by the builder setter.
     */
    private int appletIntervalUpdateLimit;
    /**
     * Kept within 1 to MAX_RUNNING_APPLET by the builder setter.
     */
    private int maxRunningApplet;
    private boolean bindAppletWithMainProcess;
    private String killAppletProcessNotice;
    private String appletText;
    private boolean enableApmDataCompression;
    private boolean disableGetSuperviseInfo;
    private boolean appletAutoAuthorize;//是否自动授权

    private ForegroundServiceConfig foregroundServiceConfig;

    /**
     * The builder this config was made from; update() rereads every value through it. Marked
     * transient so serializers that honour the keyword skip it.
     */
    private final transient Builder builder;

    /**
     * Mutable UI options held by reference. A change made through its setters is seen by every
     * holder of the same instance without calling update().
     */
    public static class UIConfig {
        /**
         * The three nested configs start non-null, so their getters return an instance unless a
         * setter stored null.
         */
        private CapsuleConfig capsuleConfig = new CapsuleConfig();
        private NavHomeConfig navHomeConfig = new NavHomeConfig();
        private FloatWindowConfig floatWindowConfig = new FloatWindowConfig();
        private boolean isHideSettingMenu;
        private boolean hideTransitionCloseButton;
        private boolean autoAdaptDarkMode;
        // 是否总在仅关闭按钮的页面显示返回按钮
        private boolean isAlwaysShowBackInDefaultNavigationBar;
        // 是否清除导航栏按钮背景
        private boolean isClearNavigationBarNavButtonBackground;
        // 是否隐藏前进菜单
        private boolean isHideForwardMenu;
        // 是否隐藏意见反馈和投诉菜单
        private boolean isHideFeedbackAndComplaints;

        private boolean disableSlideCloseAppletGesture;
        private boolean isHideBackHome;
        private String loadingLayoutCls;
        private int navigationBarTitleTextAppearance;
        /**
         * Starts at 0; the value is stored and returned unchanged, with no checking in this class.
         */
        private int navigationBarTitleTextLayoutGravity = 0;
        /**
         * The IntDef annotation has SOURCE retention, so only lint checks the value; at runtime
         * any int is accepted.
         */
        @MoreMenuStyle
        private int moreMenuStyle;

        /**
         * Plain public fields. isFloatModel reads floatMode to report float mode and to decide
         * whether update() switches the transition animation.
         */
        public static class FloatWindowConfig {
            public boolean floatMode = false;
            public int width;
            public int height;
            public int x;
            public int y;
        }

        /**
         * Capsule defaults. Colour fields are ARGB ints, so 0x80ffffff is white at alpha 0x80,
         * about half opacity; the image fields hold drawable resource ids.
         */
        public static class CapsuleConfig {
            public float capsuleWidth = 88;
            public float capsuleHeight = 32;
            public float capsuleRightMargin = 7;
            public float capsuleCornerRadius = 5;
            public float capsuleBorderWidth = 1;
            public int capsuleBgLightColor = 0x33000000;
            public int capsuleBgDarkColor = 0x80ffffff;
            public int capsuleBorderLightColor = 0x80ffffff;
            public int capsuleBorderDarkColor = 0x26000000;
            public int capsuleDividerLightColor = 0x80ffffff;
            public int capsuleDividerDarkColor = 0x26000000;
            public int moreLightImage = R.drawable.miniapps_more_light;
            public int moreDarkImage = R.drawable.miniapps_more_dark;
            public float moreBtnWidth = 32;
            public float moreBtnLeftMargin = 6;
            public int closeLightImage = R.drawable.miniapps_close_light;
            public int closeDarkImage = R.drawable.miniapps_close_dark;
            public float closeBtnWidth = 32;
            public float closeBtnLeftMargin = 6;
        }

        /**
         * Same layout as CapsuleConfig but for the home button: drawable ids, sizes, and ARGB
         * colours for light and dark styles.
         */
        public static class NavHomeConfig {
            public int lightImage = R.drawable.miniapps_home_light;
            public int darkImage = R.drawable.miniapps_home_dark;
            public float width = 44;
            public float height = 32;
            public float leftMargin = 7;
            public float cornerRadius = 5;
            public float borderWidth = 1;
            public int borderLightColor = 0x80ffffff;
            public int borderDarkColor = 0x26000000;
            public int bgLightColor = 0x33000000;
            public int bgDarkColor = 0x80ffffff;
        }

        /**
         * The allowed values of moreMenuStyle; MORE_MENU_DEFAULT equals the field's initial 0.
         */
        public static final int MORE_MENU_DEFAULT = 0;
        public static final int MORE_MENU_NORMAL = 1;

        @Retention(RetentionPolicy.SOURCE)
        @IntDef({MORE_MENU_DEFAULT, MORE_MENU_NORMAL})
        public @interface MoreMenuStyle {
        }

        public FloatWindowConfig getFloatWindowConfig() {
            return floatWindowConfig;
        }

        public boolean isAlwaysShowBackInDefaultNavigationBar() {
            return isAlwaysShowBackInDefaultNavigationBar;
        }

        public boolean isHideForwardMenu() {
            return isHideForwardMenu;
        }

        public boolean isHideSettingMenu() {
            return isHideSettingMenu;
        }

        public boolean isHideFeedbackAndComplaints() {
            return isHideFeedbackAndComplaints;
        }

        public CapsuleConfig getCapsuleConfig() {
            return capsuleConfig;
        }

        public NavHomeConfig getNavHomeConfig() {
            return navHomeConfig;
        }

        public boolean isAutoAdaptDarkMode() {
            return autoAdaptDarkMode;
        }

        /**
         * @deprecated 使用{@link UIConfig#isHideTransitionCloseButton()}代替。
         */
        @Deprecated
        public boolean isHideNavigationBarCloseButton() {
            // Reads the same field as isHideTransitionCloseButton, so both getters always agree.
            return hideTransitionCloseButton;
        }

        public boolean isHideTransitionCloseButton() {
            return hideTransitionCloseButton;
        }

        public boolean isClearNavigationBarNavButtonBackground() {
            return isClearNavigationBarNavButtonBackground;
        }

        public boolean isDisableSlideCloseAppletGesture() {
            return disableSlideCloseAppletGesture;
        }

        public boolean isHideBackHome() {
            return isHideBackHome;
        }

        public void setAlwaysShowBackInDefaultNavigationBar(boolean alwaysShowBackInDefaultNavigationBar) {
            isAlwaysShowBackInDefaultNavigationBar = alwaysShowBackInDefaultNavigationBar;
        }

        public void setCapsuleConfig(CapsuleConfig capsuleConfig) {
            this.capsuleConfig = capsuleConfig;
        }

        public void setAutoAdaptDarkMode(boolean autoAdaptDarkMode) {
            this.autoAdaptDarkMode = autoAdaptDarkMode;
        }

        public void setFloatWindowConfig(FloatWindowConfig floatWindowConfig) {
            this.floatWindowConfig = floatWindowConfig;
        }

        public void setHideForwardMenu(boolean hideForwardMenu) {
            isHideForwardMenu = hideForwardMenu;
        }

        public void setHideSettingMenu(boolean hideSettingMenu) {
            isHideSettingMenu = hideSettingMenu;
        }

        public void setHideFeedbackAndComplaints(boolean hideFeedbackAndComplaints) {
            isHideFeedbackAndComplaints = hideFeedbackAndComplaints;
        }

        /**
         * @deprecated 使用{@link UIConfig#setHideTransitionCloseButton(boolean)}代替。
         */
        @Deprecated
        public void setHideNavigationBarCloseButton(boolean hideNavigationBarCloseButton) {
            // Writes the same field as setHideTransitionCloseButton, so whichever is called last
            // wins.
            this.hideTransitionCloseButton = hideNavigationBarCloseButton;
        }

        public void setHideTransitionCloseButton(boolean hideTransitionCloseButton) {
            this.hideTransitionCloseButton = hideTransitionCloseButton;
        }

        public void setNavHomeConfig(NavHomeConfig navHomeConfig) {
            this.navHomeConfig = navHomeConfig;
        }

        public void setClearNavigationBarNavButtonBackground(boolean clearNavigationBarNavButtonBackground) {
            isClearNavigationBarNavButtonBackground = clearNavigationBarNavButtonBackground;
        }

        public void setDisableSlideCloseAppletGesture(boolean disableSlideCloseAppletGesture) {
            this.disableSlideCloseAppletGesture = disableSlideCloseAppletGesture;
        }

        public void setHideBackHome(boolean hideBackHome) {
            isHideBackHome = hideBackHome;
        }

        public void setLoadingLayoutCls(Class<? extends IFinAppletLoadingPage> loadingLayoutCls) {
            // Keeps only the class name, not the Class object. The argument must be non-null
            // because getName is called on it.
            this.loadingLayoutCls = loadingLayoutCls.getName();
        }

        public String getLoadingLayoutCls() {
            return loadingLayoutCls;
        }

        public int getNavigationBarTitleTextAppearance() {
            return navigationBarTitleTextAppearance;
        }

        public void setNavigationBarTitleTextAppearance(int navigationBarTitleTextAppearance) {
            this.navigationBarTitleTextAppearance = navigationBarTitleTextAppearance;
        }

        public int getNavigationBarTitleTextLayoutGravity() {
            return navigationBarTitleTextLayoutGravity;
        }

        public void setNavigationBarTitleTextLayoutGravity(int navigationBarTitleTextLayoutGravity) {
            this.navigationBarTitleTextLayoutGravity = navigationBarTitleTextLayoutGravity;
        }

        public int getMoreMenuStyle() {
            return moreMenuStyle;
        }

        public void setMoreMenuStyle(@MoreMenuStyle int moreMenuStyle) {
            this.moreMenuStyle = moreMenuStyle;
        }
    }

    /**
     * Options for running with a foreground service; the fields are public and can be changed
     * after construction.
     */
    public static class ForegroundServiceConfig {
        public boolean runWithForegroundService;
        public int notificationIcon;
        public String notificationTitle;
        public String notificationContent;
        public String notificationChannelId;
        public String notificationChannelName;
        public String notificationChannelDesc;

        /**
         * Leaves the three channel fields null.
         */
        public ForegroundServiceConfig(boolean runWithForegroundService, int notificationIcon, String notificationTitle, String notificationContent) {
            this.runWithForegroundService = runWithForegroundService;
            this.notificationIcon = notificationIcon;
            this.notificationTitle = notificationTitle;
            this.notificationContent = notificationContent;
        }

        public ForegroundServiceConfig(boolean runWithForegroundService, int notificationIcon, String notificationTitle, String notificationContent, String notificationChannelId, String notificationChannelName, String notificationChannelDesc) {
            this.runWithForegroundService = runWithForegroundService;
            this.notificationIcon = notificationIcon;
            this.notificationTitle = notificationTitle;
            this.notificationContent = notificationContent;
            this.notificationChannelId = notificationChannelId;
            this.notificationChannelName = notificationChannelName;
            this.notificationChannelDesc = notificationChannelDesc;
        }
    }

    /**
     * Collects and normalises settings. build() creates a config and keeps it in finAppConfig so
     * that update() can push later setter calls into it. Each build() creates a new config, and
     * only the newest one is tracked.
     */
    public static class Builder {
        /**
         * String fields start empty rather than null, which addDefaultFinStoreConfig relies on
         * when it calls isEmpty on them.
         */
        private String sdkKey = "";
        private String sdkSecret = "";
        private String sdkFingerprint = "";
        private String apiUrl = "";
        /**
         * @deprecated 使用{@link #finStoreConfigs}代替。
         */
        @Deprecated
        private String apiPrefix = "";
        private String apmServer = "";
        private String userId = "";
        @Deprecated
        private String jwt = "";
        @Deprecated
        private boolean isGlideWithJWT;

        /**
         * Starts as an empty ArrayList, so addDefaultFinStoreConfig can insert into it when
         * setFinStoreConfigs was never called.
         */
        private List<FinStoreConfig> finStoreConfigs = new ArrayList<>();

        @Deprecated
        private String accessToken = "";
        private boolean isDebugMode;
        /**
         * Null by default, so the built config has no UIConfig unless one is set.
         */
        private UIConfig uiConfig;
        private String customWebViewUserAgent;
        private int webViewMixedContentMode = FinAppConfig.MIXED_CONTENT_DEFAULT_MODE;
        private Map<String, Object> apmExtendInfo;
        private String encryptionType = FinAppConfig.ENCRYPTION_TYPE_MD5;
        private boolean encryptServerData;
        private boolean enableAppletDebug;
        private boolean disableRequestPermissions;
        /**
         * Null unless set; the config receives this same list.
         */
        private List<String> needToRemoveCookiesDomains;
        private boolean disableTbs;
        private int appletIntervalUpdateLimit = APPLET_INTERVAL_UPDATE_DEFAULT_LIMIT;
        private int maxRunningApplet = MAX_RUNNING_APPLET;
        /**
         * Null unless set, so getForegroundServiceConfig can return null.
         */
        private ForegroundServiceConfig foregroundServiceConfig;
        private boolean bindAppletWithMainProcess;
        private String killAppletProcessNotice;
        private String appletText;
        private boolean enableApmDataCompression;
        private boolean disableGetSuperviseInfo;
        private boolean appletAutoAuthorize;

        /**
         * The most recent config built. It is null until build(), which makes update() do nothing
         * before then.
         */
        private transient FinAppConfig finAppConfig;


        /**
         * Removes only the space character, because the pattern is a single space; tabs and line
         * breaks stay. Example: " ab c " becomes "abc".
         */
        private String removeAllWhiteSpaces(@NonNull String string) {
            return string.replaceAll(" ", "");
        }

        /**
         * Builds a FinStoreConfig from the single-server fields and inserts it at index 0. It does
         * this only when sdkKey, sdkSecret, apiUrl and apiPrefix are all non-empty and no existing
         * entry already uses apiUrl as its api server. That duplicate check stops repeated build()
         * calls from adding the entry twice.
         */
        private void addDefaultFinStoreConfig() {
            // apiPrefix stays empty unless the deprecated setApiPrefix ran; any call to it leaves
            // at least a slash, so the prefix then counts as set.
            if (sdkKey.isEmpty() || sdkSecret.isEmpty()
                    || apiUrl.isEmpty() || apiPrefix.isEmpty()) {
                return;
            }

            //是否已添加过默认的FinStoreConfig
            boolean hasDefault = false;
            for (FinStoreConfig config : finStoreConfigs) {
                // Exact, case-sensitive comparison against the already normalised apiUrl.
                if (config.getApiServer().equals(apiUrl)) {
                    hasDefault = true;
                    break;
                }
            }

            if (!hasDefault) {
                // This writes the builder's own apmServer, so the built config also reports apiUrl
                // from getApmServer. It happens only when the default entry is actually added.
                if (apmServer.isEmpty()) {
                    apmServer = apiUrl;
                }

                // Index 0 puts the default entry ahead of any entries given to setFinStoreConfigs.
                finStoreConfigs.add(0, new FinStoreConfig(sdkKey, sdkSecret, apiUrl, apmServer,
                        apiPrefix, sdkFingerprint, encryptionType, encryptServerData));
            }
        }

        @NonNull
        public FinAppConfig build() {
            // Must run before the constructor, because the constructor's update() copies
            // finStoreConfigs and apmServer, and this step can change both.
            addDefaultFinStoreConfig();

            // The new config keeps this builder and copies its fields right away; the reference
            // stored here is what update() later refreshes.
            finAppConfig = new FinAppConfig(this);
            return finAppConfig;
        }

        /**
         * Does not rerun addDefaultFinStoreConfig. Credential fields changed after build() reach
         * the config, but no new default store entry is added.
         */
        public void update() {
            if (finAppConfig != null) {
                finAppConfig.update();
            }
        }

        @NonNull
        public Builder setSdkKey(@NonNull String sdkKey) {
            // Removes spaces anywhere in the value, so "ab 12" becomes "ab12"; the argument must
            // be non-null.
            this.sdkKey = removeAllWhiteSpaces(sdkKey);
            return this;
        }

        /**
         * Stored as given, without the space removal applied to the key and secret.
         */
        public Builder setSdkFingerprint(String sdkFingerprint) {
            this.sdkFingerprint = sdkFingerprint;
            return this;
        }

        @Deprecated
        @NonNull
        public Builder setJwt(@NonNull String jwt) {
            this.jwt = jwt;
            return this;
        }

        @NonNull
        public Builder setSdkSecret(@NonNull String sdkSecret) {
            this.sdkSecret = removeAllWhiteSpaces(sdkSecret);
            return this;
        }

        @NonNull
        public Builder setApiUrl(@NonNull String apiUrl) {
            this.apiUrl = removeAllWhiteSpaces(apiUrl);

            if (this.apiUrl.endsWith("/")) {
                this.apiUrl = this.apiUrl.substring(0, this.apiUrl.length() - 1);
            }

            return this;
        }

        /**
         * @deprecated 使用{@link #setFinStoreConfigs}代替。
         */
        @NonNull
        @Deprecated
        public Builder setApiPrefix(@NonNull String apiPrefix) {

            // The result always starts and ends with a slash: "api" becomes "api/" and then
            // "/api/", and "/api/" is left unchanged.
            this.apiPrefix = removeAllWhiteSpaces(apiPrefix);
            if (!this.apiPrefix.endsWith("/")) {
                this.apiPrefix += "/";
            }
            if (!this.apiPrefix.startsWith("/")) {
                this.apiPrefix = "/" + this.apiPrefix;
            }

            return this;
        }

        @NonNull
        public Builder setApmServer(@NonNull String apmServer) {
            // Same normalisation as setApiUrl: spaces removed, then one trailing slash dropped.
            this.apmServer = removeAllWhiteSpaces(apmServer);

            if (this.apmServer.endsWith("/")) {
                this.apmServer = this.apmServer.substring(0, this.apmServer.length() - 1);
            }

            return this;
        }

        @NonNull
        public Builder setUserId(@NonNull String userId) {
            // Spaces are removed here, unlike FinAppConfig.setUserId, which stores its argument
            // unchanged.
            this.userId = removeAllWhiteSpaces(userId);
            return this;
        }

        public Builder setDebugMode(boolean isDebugMode) {
            this.isDebugMode = isDebugMode;
            return this;
        }

        @Deprecated
        public Builder setGlideWithJWT(boolean useJWT) {
            isGlideWithJWT = useJWT;
            return this;
        }

        public Builder setUiConfig(UIConfig uiConfig) {
            // Stores the reference, so later changes to this UIConfig object show up in the built
            // config directly.
            this.uiConfig = uiConfig;
            return this;
        }

        public Builder setApmExtendInfo(Map<String, Object> apmExtendInfo) {
            this.apmExtendInfo = apmExtendInfo;
            return this;
        }

        public Builder setEncryptionType(String encryptionType) {
            // Case-sensitive and null-tolerant, because equals is called on the constants. "SM" is
            // kept, while "sm", "SHA" or null become MD5.
            if (FinAppConfig.ENCRYPTION_TYPE_SM.equals(encryptionType) || FinAppConfig.ENCRYPTION_TYPE_MD5.equals(encryptionType)) {
                this.encryptionType = encryptionType;
            } else {
                this.encryptionType = FinAppConfig.ENCRYPTION_TYPE_MD5;
            }
            return this;
        }

        public Builder setEncryptServerData(boolean encryptServerData) {
            this.encryptServerData = encryptServerData;
            return this;
        }

        public Builder setCustomWebViewUserAgent(String customWebViewUserAgent) {
            this.customWebViewUserAgent = customWebViewUserAgent;
            return this;
        }

        /**
         * 设置webview对HTTPS和HTTP资源的处理
         *
         * @param mode see also WebSettings#MIXED_CONTENT_ALWAYS_ALLOW, WebSettings#MIXED_CONTENT_NEVER_ALLOW, WebSettings#MIXED_CONTENT_COMPATIBILITY_MODE
         */
        public Builder setWebViewMixedContentMode(int mode) {
            // Stored without checking, so any int is passed through to the config.
            this.webViewMixedContentMode = mode;
            return this;
        }

        public Builder setEnableAppletDebug(boolean enableAppletDebug) {
            this.enableAppletDebug = enableAppletDebug;
            return this;
        }

        public Builder setDisableRequestPermissions(boolean disableRequestPermissions) {
            this.disableRequestPermissions = disableRequestPermissions;
            return this;
        }

        public Builder setNeedToRemoveCookiesDomains(List<String> needToRemoveCookiesDomains) {
            this.needToRemoveCookiesDomains = needToRemoveCookiesDomains;
            return this;
        }

        public Builder setDisableTbs(boolean disableTbs) {
            this.disableTbs = disableTbs;
            return this;
        }

        /**
         * Sets the interval update limit of mini-programs, capped at {@link #APPLET_INTERVAL_UPDATE_MAX_LIMIT}; negative values become 0.<br>
         * Default is {@link #APPLET_INTERVAL_UPDATE_DEFAULT_LIMIT}
         *
         * @return Builder
         */
        public Builder setAppletIntervalUpdateLimit(int appletIntervalUpdateLimit) {
            // Worked values: 80 becomes 50, -3 becomes 0, and 10 stays 10.
            if (appletIntervalUpdateLimit > APPLET_INTERVAL_UPDATE_MAX_LIMIT) {
                this.appletIntervalUpdateLimit = APPLET_INTERVAL_UPDATE_MAX_LIMIT;
            } else {
                this.appletIntervalUpdateLimit = Math.max(appletIntervalUpdateLimit, 0);
            }
            return this;
        }

        /**
         * Limit the maximum number of running mini-programs. (Range:1-5)
         * Values out of range fall back to {@link #MAX_RUNNING_APPLET}.
         *
         * @param maxRunningApplet Maximum number of running mini-programs
         * @return Builder
         */
        public Builder setMaxRunningApplet(int maxRunningApplet) {
            // Worked values: 0 and 7 both become 5, and 3 stays 3. A negative value also becomes
            // 5, not 1.
            if (maxRunningApplet > MAX_RUNNING_APPLET || maxRunningApplet <= 0) {
                this.maxRunningApplet = MAX_RUNNING_APPLET;
            } else {
                this.maxRunningApplet = maxRunningApplet;
            }
            return this;
        }

        public Builder setForegroundServiceConfig(ForegroundServiceConfig foregroundServiceConfig) {
            this.foregroundServiceConfig = foregroundServiceConfig;
            return this;
        }

        /**
         * 是否将打开的小程序和其Activity绑定到主进程中。
         *
         * @param bindAppletWithMainProcess bind to main process or not.
         */
        public Builder setBindAppletWithMainProcess(boolean bindAppletWithMainProcess) {
            this.bindAppletWithMainProcess = bindAppletWithMainProcess;
            return this;
        }

        /**
         * 设置杀进程的通知
         *
         * @param killAppletProcessNotice 要通知的内容
         * @return Builder
         */
        public Builder setKillAppletProcessNotice(String killAppletProcessNotice) {
            this.killAppletProcessNotice = killAppletProcessNotice;
            return this;
        }

        /**
         * 设置appletText
         *
         * @param appletText 内容
         * @return Builder
         */
        public Builder setAppletText(String appletText) {
            this.appletText = appletText;
            return this;
        }

        public Builder setFinStoreConfigs(List<FinStoreConfig> finStoreConfigs) {
            // An empty list is ignored and leaves the current list untouched; the argument must be
            // non-null.
            if (finStoreConfigs.isEmpty()) {
                return this;
            }

            // distinctBy keeps the first entry for each api server and returns a new list; for
            // example [A(s1), B(s2), C(s1)] gives [A, B]. The caller's list itself is not stored.
            this.finStoreConfigs = CollectionsKt.distinctBy(finStoreConfigs, new Function1<FinStoreConfig, Object>() {
                @Override
                public Object invoke(FinStoreConfig finStoreConfig) {
                    return finStoreConfig.getApiServer();
                }
            });

            return this;
        }

        /**
         * 是否开启APM数据压缩，默认不开启
         *
         * @param enableApmDataCompression 是否开启流量压缩
         */
        public Builder setEnableApmDataCompression(boolean enableApmDataCompression) {
            this.enableApmDataCompression = enableApmDataCompression;
            return this;
        }

        /**
         * 是否禁用监督信息查询
         */
        public Builder setDisableGetSuperviseInfo(boolean disableGetSuperviseInfo) {
            this.disableGetSuperviseInfo = disableGetSuperviseInfo;
            return this;
        }

        /**
         * 是否自动授权
         */
        public Builder setAppletAutoAuthorize(boolean appletAutoAuthorize) {
            this.appletAutoAuthorize = appletAutoAuthorize;
            return this;
        }

        /**
         * 设置appKey
         *
         * @param key appKey
         * @return Builder
         */
        @Deprecated
        public Builder setAppKey(String key) {
            // Delegates, so the same space removal as setSdkKey applies.
            return setSdkKey(key);
        }

        /**
         * 设置appSecret
         *
         * @param secret appSecret
         * @return Builder
         */
        @Deprecated
        public Builder setAppSecret(String secret) {
            // Delegates, so the same space removal as setSdkSecret applies.
            return setSdkSecret(secret);
        }

        /**
         * 设置accessToken
         *
         * @param accessToken accessToken
         * @return Builder
         */
        @Deprecated
        public Builder setAccessToken(String accessToken) {
            // Stored as given, with no space removal.
            this.accessToken = accessToken;
            return this;
        }

    }


    @Deprecated
    public String getAccessToken() {
        return accessToken;
    }

    @Deprecated
    public String getApiPrefix() {
        return apiPrefix;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public Map<String, Object> getApmExtendInfo() {
        return apmExtendInfo;
    }

    public String getApmServer() {
        return apmServer;
    }

    public int getAppletIntervalUpdateLimit() {
        return appletIntervalUpdateLimit;
    }

    public String getAppletText() {
        return appletText;
    }

    /**
     * Returns the builder this config copies from; calling its setters and then update() changes
     * this config.
     */
    public Builder getBuilder() {
        return builder;
    }

    public String getCustomWebViewUserAgent() {
        return customWebViewUserAgent;
    }

    public String getEncryptionType() {
        return encryptionType;
    }

    public List<FinStoreConfig> getFinStoreConfigs() {
        // Returns the list object shared with the builder, not a copy.
        return finStoreConfigs;
    }

    public ForegroundServiceConfig getForegroundServiceConfig() {
        return foregroundServiceConfig;
    }

    @Deprecated
    public String getJwt() {
        return jwt;
    }

    public String getKillAppletProcessNotice() {
        return killAppletProcessNotice;
    }

    public int getMaxRunningApplet() {
        return maxRunningApplet;
    }

    public List<String> getNeedToRemoveCookiesDomains() {
        return needToRemoveCookiesDomains;
    }

    public String getSdkFingerprint() {
        return sdkFingerprint;
    }

    public String getSdkKey() {
        return sdkKey;
    }

    public String getSdkSecret() {
        return sdkSecret;
    }

    public UIConfig getUiConfig() {
        return uiConfig;
    }

    public String getUserId() {
        return userId;
    }

    public int getWebViewMixedContentMode() {
        return webViewMixedContentMode;
    }

    public boolean isAppletAutoAuthorize() {
        return appletAutoAuthorize;
    }

    public boolean isBindAppletWithMainProcess() {
        return bindAppletWithMainProcess;
    }

    public boolean isDebugMode() {
        return isDebugMode;
    }

    public boolean isDisableGetSuperviseInfo() {
        return disableGetSuperviseInfo;
    }

    public boolean isDisableRequestPermissions() {
        return disableRequestPermissions;
    }

    public boolean isDisableTbs() {
        return disableTbs;
    }

    public boolean isEnableApmDataCompression() {
        return enableApmDataCompression;
    }

    public boolean isEnableAppletDebug() {
        return enableAppletDebug;
    }

    public boolean isFloatModel() {
        // False when no UIConfig was set; otherwise returns floatMode from its FloatWindowConfig.
        return uiConfig != null && uiConfig.floatWindowConfig.floatMode;
    }

    @Deprecated
    public boolean isGlideWithJWT() {
        return isGlideWithJWT;
    }

    public void setUserId(String userId) {
        // Writes the config directly, without the builder's space removal; the next update()
        // replaces this value with the builder's userId.
        this.userId = userId;
    }

    /**
     * Copies every builder field into this config by plain assignment, so the lists, map, UIConfig
     * and ForegroundServiceConfig end up shared with the builder.
     */
    public void update() {
        sdkKey = builder.sdkKey;
        sdkSecret = builder.sdkSecret;
        sdkFingerprint = builder.sdkFingerprint;
        apiUrl = builder.apiUrl;
        apmServer = builder.apmServer;
        apiPrefix = builder.apiPrefix;
        userId = builder.userId;
        jwt = builder.jwt;
        accessToken = builder.accessToken;
        isDebugMode = builder.isDebugMode;
        isGlideWithJWT = builder.isGlideWithJWT;
        uiConfig = builder.uiConfig;
        apmExtendInfo = builder.apmExtendInfo;
        encryptionType = builder.encryptionType;
        encryptServerData = builder.encryptServerData;
        disableRequestPermissions = builder.disableRequestPermissions;
        needToRemoveCookiesDomains = builder.needToRemoveCookiesDomains;
        disableTbs = builder.disableTbs;
        customWebViewUserAgent = builder.customWebViewUserAgent;
        webViewMixedContentMode = builder.webViewMixedContentMode;
        appletIntervalUpdateLimit = builder.appletIntervalUpdateLimit;
        maxRunningApplet = builder.maxRunningApplet;
        finStoreConfigs = builder.finStoreConfigs;
        foregroundServiceConfig = builder.foregroundServiceConfig;
        bindAppletWithMainProcess = builder.bindAppletWithMainProcess;
        killAppletProcessNotice = builder.killAppletProcessNotice;
        appletText = builder.appletText;
        enableApmDataCompression = builder.enableApmDataCompression;
        disableGetSuperviseInfo = builder.disableGetSuperviseInfo;
        appletAutoAuthorize = builder.appletAutoAuthorize;
        enableAppletDebug = builder.enableAppletDebug;

        // Must follow the uiConfig assignment above, since isFloatModel reads it. Only float mode
        // changes the global transition animation; with float mode off, this method leaves the
        // animation as it was.
        if (isFloatModel()) {
            AnimKt.setActivityTransitionAnim(FadeInAnim.INSTANCE);
        }
    }

    /**
     * Private, so instances are created only by Builder.build within this class's code.
     */
    private FinAppConfig(@NonNull Builder builder) {
        // Assigned before update() runs, because update() reads every value through this field.
        this.builder = builder;

        update();
    }
}
