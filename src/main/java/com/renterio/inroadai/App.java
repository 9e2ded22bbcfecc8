/*
 * Sets the app up at start: it initialises preferences, logging, the crash handler and the
 * mini-program SDK, then restores the saved server and upload addresses before any request URL is
 * built. One-key login is initialised only when the saved first-install flag equals "1"; otherwise
 * it stays uninitialised until initAliOneKeyLogin is called.
 */
package com.renterio.inroadai;

import android.app.Application;

import app.http.UploadConfig;
import app.http.UrlBuilder;
import app.uniapp.AppPrefs;
import app.uniapp.CrashHandler;
import app.uniapp.LogUtils;

import io.dcloud.feature.sdk.DCUniMPSDK;

import onekeylogin.OneKeyLoginHelper;

public final class App extends Application {
    // 一键登录密钥（替换为申请到的密钥）
    public static final String ONE_KEY_LOGIN_SECRET = "YOUR_ONE_KEY_LOGIN_SECRET";

    @Override
    public void onCreate() {
        super.onCreate();
        // AppPrefs is initialised first because the address and flag reads further down depend on
        // it.
        AppPrefs.instance.init(this);
        LogUtils.companion.getInstance().init(this, true);
        CrashHandler.companion.getInstance().init(this);
        DCUniMPSDK.getInstance().initialize(this);

        // 使用上次保存的服务器地址与上传地址
        UrlBuilder.setEnvironment(this, UrlBuilder.Environment.PROD, AppPrefs.instance.getBaseUrl());
        String uploadUrl = AppPrefs.instance.getUploadUrl();
        // An empty saved upload URL leaves UploadConfig's current base URL unchanged.
        if (!uploadUrl.isEmpty()) {
            UploadConfig.instance.setBaseUrl(uploadUrl);
        }

        // 已同意隐私政策时才初始化一键登录
        if ("1".equals(AppPrefs.instance.getFirstInstall())) {
            initAliOneKeyLogin();
        }
    }

    /**
     * 初始化一键登录
     */
    public void initAliOneKeyLogin() {
        OneKeyLoginHelper.getInstance(this).init(ONE_KEY_LOGIN_SECRET);
    }
}
