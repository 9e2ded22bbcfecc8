/*
 * Asks a server whether newer versions of the installed APK and of an embedded mini-program exist,
 * and reports the outcome through UpdateCallback. checkVersion reads the APK version code and the
 * mini-program version and sends them as parameters of a GET request to the upgrade endpoint
 * through the shared HttpClient. It parses the JSON reply with parseVersionInfo into a
 * VersionCheckResult and calls the callback method that matches it, with an APK update taking
 * priority over a mini-program update. openUpdateActivity is not called here; a caller can use it,
 * for example from onAppUpdate, to show the update screen with the returned URL, version and
 * description.
 */
package app.upgrade;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.renterio.inroadai.activity.UpdateActivity;

import java.util.Map;
import java.util.Objects;

import app.http.HttpClient;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

import org.json.JSONObject;

import app.uniapp.AppUpdateManager;

/**
 * 版本检查核心类
 * 负责：
 * 1. 获取当前版本信息
 * 2. 与服务器通信检查新版本
 * 3. 打开更新页面
 */
public final class VersionChecker {
    /**
     * Used for package lookups and for starting the update screen.
     */
    public final Context context;
    public final String tag = "VersionCheckService";
    public final AppUpdateManager appUpdateManager;

    /**
     * 版本检查回调接口
     */
    public interface UpdateCallback {
        /**
         * A normal check ends in one of these methods; the mini-program variant carries no
         * description.
         */
        void onAppUpdate(String downloadUrl, String version, String updateDesc);
        void onUniAppUpdate(String downloadUrl, String version);
        void onUpToDate();
        void onError(String error);
    }

    public VersionChecker(Context context) {
        this.context = context;
        this.appUpdateManager = new AppUpdateManager(context);
    }

    /**
     * 执行版本检查
     */
    public void checkVersion(UpdateCallback callback) {
        // Both versions are read before the request; a failed lookup sends "unknown" instead of
        // aborting the check.
        String currentAppVersion = getAppVersionCode();
        String currentUniAppVersion = getUniAppVersionCode();
        
        Log.d(tag, "当前APK版本: " + currentAppVersion);
        Log.d(tag, "当前UniApp版本: " + currentUniAppVersion);
        
        // mapOf builds an immutable map holding the two versions as request parameters.
        Map<String, String> params = MapsKt.mapOf(TuplesKt.to("appVersion", currentAppVersion), TuplesKt.to("uniAppVersion", currentUniAppVersion));

        HttpClient.companion.getInstance().getRequest("/upgrade/check", params, new HttpClient.ResultCallback<String>() {
            @Override
            public void onSuccess(String data) {
                try {
                    VersionCheckResult result = parseVersionInfo(data);
                    // The APK flag is checked first, so when both flags are true only the APK
                    // update is reported and the mini-program update waits for a later check.
                    if (result.isNeedAppUpdate()) {
                        callback.onAppUpdate(result.getAppDownloadUrl(),
                                result.getAppVersionName(),
                                result.getAppUpdateDesc());
                    } else if (result.isNeedUniAppUpdate()) {
                        callback.onUniAppUpdate(result.getUniAppDownloadUrl(),result.getUniAppVersionName());
                    } else {
                        callback.onUpToDate();
                    }
                } catch (Exception e) {
                    // parseVersionInfo handles its own JSON errors, and an exception thrown inside
                    // the caller's own callback methods also lands here and is reported through
                    // onError.
                    Log.e(tag, "解析版本信息失败: " + e.getMessage());
                    callback.onError("解析版本信息失败");
                }
            }

            @Override
            public void onFailure(String error) {
                Log.e(tag, "检查版本失败: " + error);
                // Network failures reach the caller with a prefix plus the client's error text.
                callback.onError("网络请求失败: " + error);
            }
        });
    }

    /**
     * 获取当前APK版本号
     */
    public String getAppVersionCode() {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // versionCode is the integer build number, not the display name, so a build 42 is sent
            // as "42".
            return String.valueOf(pInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(tag, "获取版本信息失败: " + e.getMessage());
            return "unknown";
        }
    }

    /**
     * 获取当前UniApp版本号
     */
    public String getUniAppVersionCode() {
        try {
            if (io.dcloud.feature.sdk.DCUniMPSDK.getInstance().isInitialize()) {
                // Version info is looked up for one fixed mini-program id, and its "code" field
                // holds the version code.
                org.json.JSONObject uniAppInfo = io.dcloud.feature.sdk.DCUniMPSDK.getInstance().getAppVersionInfo("__UNI__0000000");
                // A null info object becomes the string "null", while a missing "code" key throws
                // JSONException, which the catch below turns into "unknown".
                return String.valueOf(uniAppInfo != null ? uniAppInfo.get("code") : null);
            } else {
                Log.e(tag, "UniApp SDK未初始化，无法获取版本信息");
                return "unknown";
            }
        } catch (Exception e) {
            Log.e(tag, "获取UniApp版本信息失败: " + e.getMessage());
            return "unknown";
        }
    }

    /**
     * 打开更新页面
     */
    public void openUpdateActivity(String downloadUrl, String versionName, String updateDesc) {
        // The receiving screen must read these same extra keys.
        Intent intent = new Intent(context, UpdateActivity.class);
        intent.putExtra("download_url", downloadUrl);
        intent.putExtra("version_name", versionName);
        intent.putExtra("update_desc", updateDesc);
        // Starting an activity from a context that is not an Activity, such as the application
        // context, needs the new-task flag.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 解析版本信息JSON
     */
    public VersionCheckResult parseVersionInfo(String json) {
        // The result starts from all-false defaults, so malformed JSON yields no update and the
        // check ends in onUpToDate rather than onError.
        VersionCheckResult result = new VersionCheckResult();
        
        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONObject data = jsonObject.optJSONObject("data");
            
            // The update flags sit at the top level while the details sit under "data"; a true
            // flag with no data object leaves the URL and version empty.
            result.setNeedAppUpdate(jsonObject.optBoolean("upgradeApp", false));
            result.setNeedUniAppUpdate(jsonObject.optBoolean("upgradeUniapp", false));
            
            if (data != null) {
                result.setAppVersionName(data.optString("appUpgradeVersion", ""));
                result.setAppDownloadUrl(data.optString("appUpgradeUrl", ""));
                // The update description is read from the appLastUpgradeVersion key.
                result.setAppUpdateDesc(data.optString("appLastUpgradeVersion", ""));
                result.setUniAppVersionName(data.optString("uniappUpgradeVersion", ""));
                result.setUniAppDownloadUrl(data.optString("uniappUpgradeUrl", ""));
            }
        } catch (Exception e) {
            Log.e(tag, "JSON解析异常: " + e.getMessage());
        }
        
        return result;
    }

    /**
     * 版本检查结果数据类
     */
    
    public static final class VersionCheckResult {
        /**
         * The fields are public and mutable, so setters and direct writes are equivalent; every
         * string defaults to empty rather than null.
         */
        public boolean needAppUpdate = false;
        public boolean needUniAppUpdate = false;
        public String appVersionName = "";
        public String appDownloadUrl = "";
        public String appUpdateDesc = "";
        public String uniAppVersionName = "";
        public String uniAppDownloadUrl = "";

        public final String getAppDownloadUrl() { return appDownloadUrl; }
        public final String getAppUpdateDesc() { return appUpdateDesc; }
        public final String getAppVersionName() { return appVersionName; }
        public final boolean isNeedAppUpdate() { return needAppUpdate; }
        public final boolean isNeedUniAppUpdate() { return needUniAppUpdate; }
        public final String getUniAppDownloadUrl() { return uniAppDownloadUrl; }
        public final String getUniAppVersionName() { return uniAppVersionName; }
        public final void setAppDownloadUrl(String appDownloadUrl) { this.appDownloadUrl = appDownloadUrl; }
        public final void setAppUpdateDesc(String appUpdateDesc) { this.appUpdateDesc = appUpdateDesc; }
        public final void setAppVersionName(String appVersionName) { this.appVersionName = appVersionName; }
        public final void setNeedAppUpdate(boolean needAppUpdate) { this.needAppUpdate = needAppUpdate; }
        public final void setNeedUniAppUpdate(boolean needUniAppUpdate) { this.needUniAppUpdate = needUniAppUpdate; }
        public final void setUniAppDownloadUrl(String uniAppDownloadUrl) { this.uniAppDownloadUrl = uniAppDownloadUrl; }
        public final void setUniAppVersionName(String uniAppVersionName) { this.uniAppVersionName = uniAppVersionName; }

        public VersionCheckResult(boolean needAppUpdate, boolean needUniAppUpdate, String appVersionName, String appDownloadUrl, 
                                String appUpdateDesc, String uniAppVersionName, String uniAppDownloadUrl) {
            super();
            this.needAppUpdate = needAppUpdate;
            this.needUniAppUpdate = needUniAppUpdate;
            this.appVersionName = appVersionName;
            this.appDownloadUrl = appDownloadUrl;
            this.appUpdateDesc = appUpdateDesc;
            this.uniAppVersionName = uniAppVersionName;
            this.uniAppDownloadUrl = uniAppDownloadUrl;
        }

        /**
         * Delegates with no-update defaults, which parseVersionInfo then overwrites field by
         * field.
         */
        public VersionCheckResult() {
            this(false, false, "", "", "", "", "");
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof VersionCheckResult)) {
                return false;
            }
            VersionCheckResult other = (VersionCheckResult) o;
            // All seven fields take part, with the strings compared through Objects.equals.
            return needAppUpdate == other.needAppUpdate
                    && needUniAppUpdate == other.needUniAppUpdate
                    && Objects.equals(appVersionName, other.appVersionName)
                    && Objects.equals(appDownloadUrl, other.appDownloadUrl)
                    && Objects.equals(appUpdateDesc, other.appUpdateDesc)
                    && Objects.equals(uniAppVersionName, other.uniAppVersionName)
                    && Objects.equals(uniAppDownloadUrl, other.uniAppDownloadUrl);
        }

        @Override
        public int hashCode() {
            // Folds the same seven fields in declaration order with the usual multiplier of 31, so
            // results that are equal hash alike.
            return (((((Boolean.hashCode(needAppUpdate) * 31 + Boolean.hashCode(needUniAppUpdate)) * 31
                    + appVersionName.hashCode()) * 31 + appDownloadUrl.hashCode()) * 31
                    + appUpdateDesc.hashCode()) * 31 + uniAppVersionName.hashCode()) * 31 + uniAppDownloadUrl.hashCode();
        }

        @Override
        public String toString() {
            // Lists every field, download URLs included, in declaration order.
            return "VersionCheckResult(needAppUpdate=" + needAppUpdate + ", needUniAppUpdate=" + needUniAppUpdate
                    + ", appVersionName=" + appVersionName + ", appDownloadUrl=" + appDownloadUrl
                    + ", appUpdateDesc=" + appUpdateDesc + ", uniAppVersionName=" + uniAppVersionName
                    + ", uniAppDownloadUrl=" + uniAppDownloadUrl + ")";
        }
    }
}
