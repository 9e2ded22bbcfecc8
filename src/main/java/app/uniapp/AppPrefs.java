/*
 * Stores three string settings (a base address, an upload address and an install marker) in one
 * private SharedPreferences file, reached through a single shared instance. init must run before
 * any getter or setter, because every method reads the static sharedPreferences field that init
 * assigns.
 */
package app.uniapp;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用偏好设置工具类
 * 用于存取应用的配置信息
 */
public final class AppPrefs {
    /**
     * Static, so every AppPrefs object shares it; it stays null until init is called.
     */
    public static SharedPreferences sharedPreferences;
    
    // 单例模式
    public static final AppPrefs instance = new AppPrefs();
    
    /**
     * 初始化
     */
    public void init(Context context) {
        sharedPreferences = context.getSharedPreferences("inroad_preferences", Context.MODE_PRIVATE);
    }
    
    /**
     * 获取API基础地址
     */
    public String getBaseUrl() {
        String value = sharedPreferences.getString("base_url", "");
        // An absent key yields "", so callers test for an empty string rather than null.
        return value != null ? value : "";
    }
    
    /**
     * 设置API基础地址
     */
    public void setBaseUrl(String baseUrl) {
        sharedPreferences.edit().putString("base_url", baseUrl).apply();
    }
    
    /**
     * 获取首次安装标记
     */
    public String getFirstInstall() {
        String value = sharedPreferences.getString("first_install", "");
        return value != null ? value : "";
    }
    
    /**
     * 标记已安装（不再是首次安装）
     */
    public void markFirstInstall() {
        // Stored as the string "1"; getFirstInstall returns "" until this has run once. apply
        // writes to disk in the background, so the call returns before the value is persisted.
        sharedPreferences.edit().putString("first_install", "1").apply();
    }
    
    /**
     * 获取上传服务地址
     */
    public String getUploadUrl() {
        String value = sharedPreferences.getString("upload_url", "");
        return value != null ? value : "";
    }
    
    /**
     * 设置上传服务地址
     */
    public void setUploadUrl(String uploadUrl) {
        sharedPreferences.edit().putString("upload_url", uploadUrl).apply();
    }
}
