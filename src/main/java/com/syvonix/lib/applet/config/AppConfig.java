package com.syvonix.lib.applet.config;

import android.content.Context;
import android.text.TextUtils;

import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.model.TabItemInfo;
import com.syvonix.lib.applet.utils.CacheDirUtils;
import com.syvonix.lib.applet.utils.ThemeUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The app config of one applet: where its files are (source, temp and user data directories,
 * "finfile://" urls) and what its app-config.json says (pages, entry page, the global and per-page
 * window settings, the tab bar, domains, dark mode).
 *
 * app-config.json, read from the applet's source directory unless the service names another:
 * <pre>
 * { "entryPagePath": "pages/index/index", "pages": ["pages/index/index", ...],
 *   "window" (or "global": {"window"}): { navigationBarTitleText, navigationBarBackgroundColor,
 *       navigationBarTextStyle, navigationStyle, backgroundColor, backgroundTextStyle,
 *       pageOrientation, disableNavigationBack, navigationBarTitleFixed,
 *       navigationBarHideMoreButton, navigationBarHideCloseButton },
 *   "page": { "pages/index/index": { "window": { ...overrides... } } },
 *   "tabBar": { color, selectedColor, backgroundColor, borderStyle, position: "top"|"bottom",
 *       custom, list: [ { pagePath, text, iconPath, selectedIconPath } ] },
 *   "domains": [ "https://example.com" ], "darkmode": false }
 * </pre>
 * A value "@name" in a window setting is looked up in the theme of the current light/dark mode.
 */
public class AppConfig {

    private static final String TAG = "AppConfig";
    private static final String CONFIG_FILE = "app-config.json";
    /**
     * Stripped to get the file's relative path; a relative path starting with "usr/" goes to the
     * user data folder.
     */
    private static final String FIN_FILE_SCHEME = "finfile://";
    private static final String USER_DATA_PREFIX = "usr/";

    private final String appId;
    private final String storeName;
    private final String frameworkVersion;
    private final FinAppConfig finAppConfig;

    /**
     * Starts empty, so getters return their defaults before initConfig or when no file is read; a
     * successful read replaces it whole.
     */
    private JSONObject config = new JSONObject();
    /**
     * Not read from the file; it keeps whatever setShowBackToHomePage was last given.
     */
    private boolean showBackToHomePage;

    public AppConfig(String appId, String storeName, String frameworkVersion, FinAppConfig finAppConfig) {
        this.appId = appId;
        this.storeName = storeName;
        this.frameworkVersion = frameworkVersion;
        this.finAppConfig = finAppConfig;
    }

    /**
     * Reads the config file; a blank path means app-config.json in the source directory. A missing
     * or broken file leaves the config as it was.
     */
    public void initConfig(Context context, String configPath) {
        File file;
        // For example null or "" reads sourceDir/app-config.json, "/data/c.json" is used as given,
        // and "sub/c.json" is read under the source folder.
        if (TextUtils.isEmpty(configPath)) {
            file = new File(getMiniAppSourcePath(context), CONFIG_FILE);
        } else if (configPath.startsWith("/")) {
            file = new File(configPath);
        } else {
            file = new File(getMiniAppSourcePath(context), configPath);
        }
        if (!file.exists()) {
            FinAppTrace.d(TAG, "initConfig no config at " + file);
            return;
        }
        try (InputStream in = new FileInputStream(file)) {
            // The buffer is sized to the file; read may return fewer bytes, so the loop goes on
            // until it is full or EOF comes first.
            byte[] bytes = new byte[(int) file.length()];
            int read = 0;
            while (read < bytes.length) {
                int n = in.read(bytes, read, bytes.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            // Assigned only after parsing succeeds, so a broken file leaves the previous config in
            // place.
            config = new JSONObject(new String(bytes, 0, read, "UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Files.

    /** The applet's unpacked source directory, ending with "/". */
    public String getMiniAppSourcePath(Context context) {
        // The trailing separator lets callers append a relative path directly.
        return CacheDirUtils.getMiniAppSourceDir(context, storeName, frameworkVersion, appId).getAbsolutePath() + File.separator;
    }

    public String getMiniAppTempPath(Context context) {
        File dir = CacheDirUtils.getMiniAppTempDir(context, storeName, frameworkVersion, appId);
        // Created on each call, so callers can write into the returned folder straight away.
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /** Where the media viewer keeps the files it downloads for this applet. */
    public String getMiniAppStorePath(Context context) {
        // Keyed by appId alone, outside the store name and framework version folders used by the
        // other paths.
        File dir = new File(context.getCacheDir(), "finapplet" + File.separator + "store" + File.separator + appId);
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public String getMiniAppUserDataPath(Context context) {
        File dir = CacheDirUtils.getMiniAppUserDataDir(context, storeName, frameworkVersion, appId);
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /** "finfile://usr/a/b" is a user data file, any other "finfile://name" a temp file. */
    public String getFinFileAbsolutePath(Context context, String url) {
        String path = url.startsWith(FIN_FILE_SCHEME) ? url.substring(FIN_FILE_SCHEME.length()) : url;
        if (path.startsWith(USER_DATA_PREFIX)) {
            return getUserDataFileAbsolutePath(context, url);
        }
        return new File(getMiniAppTempPath(context), path).getAbsolutePath();
    }

    public String getUserDataFileAbsolutePath(Context context, String url) {
        String path = url.startsWith(FIN_FILE_SCHEME) ? url.substring(FIN_FILE_SCHEME.length()) : url;
        if (path.startsWith(USER_DATA_PREFIX)) {
            path = path.substring(USER_DATA_PREFIX.length());
        }
        return new File(getMiniAppUserDataPath(context), path).getAbsolutePath();
    }

    /** A "finfile://" url, or a path inside the applet's package. */
    public String getLocalFileAbsolutePath(Context context, String url) {
        if (url.startsWith(FIN_FILE_SCHEME)) {
            return getFinFileAbsolutePath(context, url);
        }
        String path = url;
        // Every leading slash is removed because the source path already ends with one:
        // "//img/a.png" becomes sourceDir + "img/a.png".
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        return getMiniAppSourcePath(context) + path;
    }

    public File getLocalFile(Context context, String url) {
        return new File(getLocalFileAbsolutePath(context, url));
    }

    // Pages.

    public List<String> getPages() {
        List<String> pages = new ArrayList<>();
        JSONArray array = config.optJSONArray("pages");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // Normalized so that "/pages/a.html" and "pages/a" name the same page.
                pages.add(normalize(array.optString(i)));
            }
        }
        return pages;
    }

    /** The entry page: entryPagePath, else the first page, with ".html". */
    public String getRootPath() {
        // A missing entryPagePath gives "", which falls back to the first page. For example pages
        // ["pages/index/index"] give "pages/index/index.html". With neither, the result is "".
        String entry = normalize(config.optString("entryPagePath"));
        if (TextUtils.isEmpty(entry)) {
            List<String> pages = getPages();
            entry = pages.isEmpty() ? "" : pages.get(0);
        }
        return TextUtils.isEmpty(entry) ? "" : entry + ".html";
    }

    public boolean isRootPath(String path) {
        // Both sides are normalized, so "/pages/index/index?x=1" matches a root of
        // "pages/index/index.html".
        String root = normalize(getRootPath());
        return !TextUtils.isEmpty(root) && root.equals(normalize(path));
    }

    public List<String> getDomains() {
        JSONArray array = config.optJSONArray("domains");
        // Null means the config has no domains array, unlike an empty list for an empty array.
        if (array == null) {
            return null;
        }
        List<String> domains = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            domains.add(array.optString(i));
        }
        return domains;
    }

    public boolean getDarkMode() {
        return config.optBoolean("darkmode", false);
    }

    public boolean getShowBackToHomePage() {
        return showBackToHomePage;
    }

    public void setShowBackToHomePage(boolean showBackToHomePage) {
        this.showBackToHomePage = showBackToHomePage;
    }

    // Window settings of a page: the page's own, else the global ones.

    public String getNavigationBarTitleText(String path) {
        // A null context skips the theme lookup, so an "@" value comes back as written;
        // navigationStyle and pageOrientation behave the same.
        return getWindowString(null, path, "navigationBarTitleText", "");
    }

    public String getNavigationBarBackgroundColor(Context context, String path) {
        return getWindowString(context, path, "navigationBarBackgroundColor", "#000000");
    }

    public String getNavigationBarTextStyle(Context context, String path) {
        return getWindowString(context, path, "navigationBarTextStyle", "white");
    }

    public String getNavigationStyle(String path) {
        return getWindowString(null, path, "navigationStyle", "default");
    }

    public String getBackgroundColor(Context context, String path) {
        return getWindowString(context, path, "backgroundColor", "#ffffff");
    }

    public String getBackgroundTextStyle(Context context, String path) {
        return getWindowString(context, path, "backgroundTextStyle", "dark");
    }

    public String getPageOrientation(String path) {
        return getWindowString(null, path, "pageOrientation", "portrait");
    }

    public boolean isDisableNavigationBack(String path) {
        // True only for a JSON true or the text "true"; see getWindowBoolean.
        return getWindowBoolean(path, "disableNavigationBack");
    }

    public boolean isNavigationBarTitleFixed(String path) {
        return getWindowBoolean(path, "navigationBarTitleFixed");
    }

    public boolean isHideNavigationBarMoreButton(String path) {
        return getWindowBoolean(path, "navigationBarHideMoreButton");
    }

    public boolean isHideNavigationBarCloseButton(String path) {
        return getWindowBoolean(path, "navigationBarHideCloseButton");
    }

    // Tab bar.

    private JSONObject getTabBar() {
        JSONObject tabBar = config.optJSONObject("tabBar");
        // A missing tabBar becomes an empty object, so the tab bar getters fall to their defaults.
        return tabBar == null ? new JSONObject() : tabBar;
    }

    public List<TabItemInfo> getTabItemList() {
        List<TabItemInfo> items = new ArrayList<>();
        JSONObject tabBar = getTabBar();
        JSONArray list = tabBar.optJSONArray("list");
        if (list == null) {
            return items;
        }
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            // Entries that are not objects are skipped, so the list can be shorter than the JSON
            // array.
            if (item == null) {
                continue;
            }
            TabItemInfo info = new TabItemInfo();
            info.pagePath = normalize(item.optString("pagePath"));
            info.text = item.optString("text");
            info.iconPath = item.optString("iconPath");
            info.selectedIconPath = item.optString("selectedIconPath");
            // An item's own color wins over the tab bar's, which wins over the default.
            info.color = item.optString("color", tabBar.optString("color", "#7A7E83"));
            info.selectedColor = item.optString("selectedColor", tabBar.optString("selectedColor", "#3CC51F"));
            items.add(info);
        }
        return items;
    }

    public boolean isTabPage(String path) {
        String page = normalize(path);
        for (TabItemInfo item : getTabItemList()) {
            // Builds the whole tab list on each call and compares normalized paths.
            if (TextUtils.equals(normalize(item.pagePath), page)) {
                return true;
            }
        }
        return false;
    }

    public boolean isTopTabBar() {
        // Any other position, or none, means a bottom tab bar.
        return "top".equals(getTabBar().optString("position"));
    }

    public boolean isCustomTabBar() {
        return getTabBar().optBoolean("custom", false);
    }

    public String getTabBarBorderStyle() {
        return getTabBar().optString("borderStyle", "black");
    }

    public String getTabBarBackgroundColor() {
        return getTabBar().optString("backgroundColor", "#f8f8f8");
    }

    // Helpers.

    /** "/pages/a/index.html?x=1" -> "pages/a/index". */
    public static String normalize(String path) {
        if (path == null) {
            return "";
        }
        String result = path;
        // The query is cut first, then every leading slash, then one trailing ".html".
        int query = result.indexOf('?');
        if (query >= 0) {
            result = result.substring(0, query);
        }
        while (result.startsWith("/")) {
            result = result.substring(1);
        }
        if (result.endsWith(".html")) {
            result = result.substring(0, result.length() - ".html".length());
        }
        return result;
    }

    private JSONObject getGlobalWindow() {
        // A top-level window wins over global.window; with neither, an empty object gives every
        // default.
        JSONObject window = config.optJSONObject("window");
        if (window == null) {
            JSONObject global = config.optJSONObject("global");
            window = global == null ? null : global.optJSONObject("window");
        }
        return window == null ? new JSONObject() : window;
    }

    private JSONObject getPageWindow(String path) {
        JSONObject pages = config.optJSONObject("page");
        // Null tells getWindowValue to fall back to the global window.
        if (pages == null || path == null) {
            return null;
        }
        String page = normalize(path);
        JSONObject pageConfig = pages.optJSONObject(page);
        if (pageConfig == null) {
            // A page entry is found under the normalized path or under that path plus ".html".
            pageConfig = pages.optJSONObject(page + ".html");
        }
        return pageConfig == null ? null : pageConfig.optJSONObject("window");
    }

    private Object getWindowValue(String path, String key) {
        JSONObject pageWindow = getPageWindow(path);
        // has() lets a page value such as false or "" override the global one.
        if (pageWindow != null && pageWindow.has(key)) {
            return pageWindow.opt(key);
        }
        JSONObject window = getGlobalWindow();
        return window.has(key) ? window.opt(key) : null;
    }

    private String getWindowString(Context context, String path, String key, String defaultValue) {
        Object value = getWindowValue(path, key);
        if (value == null) {
            return defaultValue;
        }
        String text = String.valueOf(value);
        // For example "@navBg" reads theme key "navBg". A missing theme or key gives defaultValue,
        // not the raw "@navBg".
        if (context != null && text.startsWith("@")) {
            JSONObject theme = ThemeUtils.getThemeConfig(context, config);
            String themed = theme == null ? null : theme.optString(text.substring(1), null);
            return themed == null ? defaultValue : themed;
        }
        return text;
    }

    private boolean getWindowBoolean(String path, String key) {
        Object value = getWindowValue(path, key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // Anything else, such as "1" or "TRUE", counts as false.
        return value != null && "true".equals(String.valueOf(value));
    }

    @Override
    public String toString() {
        // Only identity fields are shown, not the parsed config.
        return "AppConfig{appId=" + appId + ", storeName=" + storeName + ", frameworkVersion=" + frameworkVersion + "}";
    }
}
