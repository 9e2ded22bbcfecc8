/*
 * Has no layout of its own: on creation it asks OneKeyLoginHelper for a login token, and each
 * listener callback moves to the UI thread before acting. On success the token goes to the mini
 * program through UniMpLauncher. On failure a short toast shows the reason. The activity finishes
 * after either callback.
 */
package com.renterio.inroadai.activity;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.uniapp.UniMpLauncher;
import onekeylogin.OneKeyLoginHelper;

/**
 * 一键登录：获取手机号令牌并交给小程序
 */
public final class OneKeyLoginActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OneKeyLoginHelper.getInstance(this).getLoginToken(new OneKeyLoginHelper.TokenListener() {
            @Override
            public void onTokenSuccess(String token) {
                runOnUiThread(() -> {
                    UniMpLauncher.companion.getInstance().openMiniProgram(token);
                    finish();
                });
            }

            @Override
            public void onTokenFailed(String reason) {
                runOnUiThread(() -> {
                    Toast.makeText(OneKeyLoginActivity.this, "一键登录失败: " + reason,
                            Toast.LENGTH_SHORT).show();
                    finish();
                });
            }
        });
    }
}
