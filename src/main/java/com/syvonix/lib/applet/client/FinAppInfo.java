/*
 * Holds the metadata and launch state of one applet as a mutable bean: identity, version,
 * packages, grey-release configs, store config and timing fields, each read and written through a
 * plain getter and setter. The one derived value is getAppTypeText, which combines the store
 * config's API server with appType to pick a localized label. The nested StartParams carries the
 * page URL, launch parameters, scene and referrer JSON for a launch, with value equality over
 * those four fields.
 */
package com.syvonix.lib.applet.client;

import android.content.Context;

import com.syvonix.lib.applet.modules.common.CommonKt;
import com.syvonix.lib.applet.rest.model.GrayAppletVersionConfig;
import com.syvonix.uniplugins_mopsdk.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonSyntaxException;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FinAppInfo {
    /**
     * Starts at -1 and keeps that value until setSequence is called; no other method here changes
     * it.
     */
    private int sequence = -1;

    private String appAvatar;
    private String appDescription;
    private String appId;
    private String appPath;
    private String appThumbnail;
    private String appTitle;
    private String appType;
    private String appVersion;
    private String appVersionDescription;
    private String codeId;
    private String createdBy;
    private long createdTime;
    private String cryptInfo;
    private int developerStatus;
    private FinStoreConfig finStoreConfig;
    private String frameworkVersion;
    private String fromAppId;
    private List<GrayAppletVersionConfig> grayAppletVersionConfigs;
    private String groupId;
    private String groupName;
    /**
     * Stored and returned by reference: the getter hands out the same map the setter received, so
     * changes a caller makes to it show up here.
     */
    private Map<String, Object> info;
    private boolean isFromManager;
    private boolean isAsyncPreLoad;
    private boolean isGrayVersion;
    private long launchTime;
    private String md5;
    /**
     * Written with its full name, which keeps this model type apart from java.lang.Package.
     */
    private List<com.syvonix.lib.applet.rest.model.Package> packages;
    private StartParams startParams;
    private long startTime;
    private String url;
    private String userId;

    public String getAppAvatar() {
        return appAvatar;
    }

    public String getAppDescription() {
        return appDescription;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppPath() {
        return appPath;
    }

    public String getAppThumbnail() {
        return appThumbnail;
    }

    public String getAppTitle() {
        return appTitle;
    }

    public String getAppType() {
        return appType;
    }

    /**
     * Returns an empty string when the store config's API server is named localApplets, and
     * otherwise maps appType to a localized label. For example, appType "trial" yields the
     * fin_applet_type_trial string, and any type outside the five listed yields null. Both
     * finStoreConfig and appType must be set before calling, because the method dereferences each
     * of them.
     */
    public String getAppTypeText(Context context) {
        // The local check runs first, so a local applet gets an empty label whatever its appType
        // is.
        if (finStoreConfig.getApiServer().equals("localApplets")) {
            return "";
        }

        switch (appType) {
            case "development":
                return context.getString(R.string.fin_applet_type_development);
            case "trial":
                return context.getString(R.string.fin_applet_type_trial);
            case "review":
                return context.getString(R.string.fin_applet_type_review);
            case "release":
                return context.getString(R.string.fin_applet_type_release);
            case "temporary":
                return context.getString(R.string.fin_applet_type_temporary);
            // Unrecognised types give null rather than an empty string, so callers can tell an
            // unknown type apart from a local applet.
            default:
                return null;
        }
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getAppVersionDescription() {
        return appVersionDescription;
    }

    public String getCodeId() {
        return codeId;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public String getCryptInfo() {
        return cryptInfo;
    }

    public int getDeveloperStatus() {
        return developerStatus;
    }

    public FinStoreConfig getFinStoreConfig() {
        return finStoreConfig;
    }

    public String getFrameworkVersion() {
        return frameworkVersion;
    }

    public String getFromAppId() {
        return fromAppId;
    }

    public List<GrayAppletVersionConfig> getGrayAppletVersionConfigs() {
        return grayAppletVersionConfigs;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public Map<String, Object> getInfo() {
        return info;
    }

    public long getLaunchTime() {
        return launchTime;
    }

    public String getMd5() {
        return md5;
    }

    public List<com.syvonix.lib.applet.rest.model.Package> getPackages() {
        return packages;
    }

    public int getSequence() {
        return sequence;
    }

    public StartParams getStartParams() {
        return startParams;
    }

    public long getStartTime() {
        return startTime;
    }

    public String getUrl() {
        return url;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isFromManager() {
        return isFromManager;
    }

    public boolean isAsyncPreLoad() {
        return isAsyncPreLoad;
    }

    public void setAsyncPreLoad(boolean asyncPreLoad) {
        isAsyncPreLoad = asyncPreLoad;
    }

    public boolean isGrayVersion() {
        return isGrayVersion;
    }

    public void setAppAvatar(String appAvatar) {
        this.appAvatar = appAvatar;
    }

    public void setAppDescription(String appDescription) {
        this.appDescription = appDescription;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppPath(String appPath) {
        this.appPath = appPath;
    }

    public void setAppThumbnail(String appThumbnail) {
        this.appThumbnail = appThumbnail;
    }

    public void setAppTitle(String appTitle) {
        this.appTitle = appTitle;
    }

    public void setAppType(String appType) {
        this.appType = appType;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setAppVersionDescription(String appVersionDescription) {
        this.appVersionDescription = appVersionDescription;
    }

    public void setCodeId(String codeId) {
        this.codeId = codeId;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public void setCryptInfo(String cryptInfo) {
        this.cryptInfo = cryptInfo;
    }

    public void setDeveloperStatus(int developerStatus) {
        this.developerStatus = developerStatus;
    }

    public void setFinStoreConfig(FinStoreConfig finStoreConfig) {
        this.finStoreConfig = finStoreConfig;
    }

    public void setFrameworkVersion(String frameworkVersion) {
        this.frameworkVersion = frameworkVersion;
    }

    public void setFromAppId(String fromAppId) {
        this.fromAppId = fromAppId;
    }

    public void setFromManager(boolean fromManager) {
        isFromManager = fromManager;
    }

    public void setGrayAppletVersionConfigs(List<GrayAppletVersionConfig> grayAppletVersionConfigs) {
        this.grayAppletVersionConfigs = grayAppletVersionConfigs;
    }

    public void setGrayVersion(boolean grayVersion) {
        isGrayVersion = grayVersion;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setInfo(Map<String, Object> info) {
        this.info = info;
    }

    public void setLaunchTime(long launchTime) {
        this.launchTime = launchTime;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public void setPackages(List<com.syvonix.lib.applet.rest.model.Package> packages) {
        this.packages = packages;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public void setStartParams(StartParams startParams) {
        this.startParams = startParams;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Launch arguments for one start. The fields are public and mutable, so deepCopy gives a
     * separate holder whose fields can be reassigned without touching the original.
     */
    public static class StartParams {
        public String pageURL;
        public String launchParams;
        public String scene;
        public JsonElement referrerInfo;

        public StartParams(String pageURL, String launchParams) {
            // Delegates to the three-argument form with a null scene, which in turn leaves
            // referrerInfo null.
            this(pageURL, launchParams, null);
        }

        public StartParams deepCopy() {
            // Builds a new holder from the same four values. The referrerInfo element itself is
            // shared by both instances, not cloned.
            return new StartParams(pageURL, launchParams, scene, referrerInfo);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Comparing exact classes means an instance of any subclass is never equal to a plain
            // StartParams.
            if (o == null || StartParams.class != o.getClass()) return false;
            StartParams that = (StartParams) o;
            // All four fields take part, and Objects.equals treats two null fields as equal.
            return Objects.equals(pageURL, that.pageURL) &&
                    Objects.equals(launchParams, that.launchParams) &&
                    Objects.equals(scene, that.scene) &&
                    Objects.equals(referrerInfo, that.referrerInfo);
        }

        @Override
        public int hashCode() {
            // Hashes the same four fields that equals compares, so equal instances always produce
            // the same hash.
            return Objects.hash(pageURL, launchParams, scene, referrerInfo);
        }

        public StartParams(String pageURL, String launchParams, String scene) {
            // The cast is needed because a bare null fits both four-argument constructors; without
            // it the call is ambiguous and does not compile.
            this(pageURL, launchParams, scene, (JsonElement) null);
        }

        public StartParams(String pageURL, String launchParams, String scene, JsonElement referrerInfo) {
            this.pageURL = pageURL;
            this.launchParams = launchParams;
            this.scene = scene;
            this.referrerInfo = referrerInfo;
        }

        /**
         * Takes the referrer as JSON text and parses it with the shared Gson instance. For
         * example, the text {"appId":"a"} becomes a JsonObject with one member.
         */
        public StartParams(String pageURL, String launchParams, String scene, String referrerInfo) {
            this.pageURL = pageURL;
            this.launchParams = launchParams;
            this.scene = scene;
            try {
                this.referrerInfo = CommonKt.getGSon().fromJson(referrerInfo, JsonElement.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }
    }
}
