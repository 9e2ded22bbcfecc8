/*
 * Shows an update prompt, downloads a new package through AppUpdateManager, and hands the file to
 * it for installation. onCreate builds the views and the manager first, then replaces the default
 * URL, version label and description with any intent extras before wiring the buttons.
 * startDownload locks both buttons and shows the progress views. The listener callbacks post back
 * to the UI thread: completion installs the package and finishes, while an error only re-enables
 * the buttons so the user can retry or cancel.
 */
package com.renterio.inroadai.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.renterio.inroadai.R;

import java.io.File;

import app.http.HttpClient;
import app.uniapp.AppUpdateManager;

public final class UpdateActivity extends AppCompatActivity {
    // UI组件
    public TextView tvUpdateInfo, tvVersionName, tvProgress;
    public ProgressBar progressBar;
    public Button btnUpdate, btnCancel;
    /**
     * Created in initUpdateManager during onCreate; startDownload relies on it being set.
     */
    public AppUpdateManager appUpdateManager;

    // 下载URL
    public String downloadUrl = "http://localhost:8081/api/download/app";
    // 版本名称（从Intent获取）
    public String versionName = "";
    // 版本更新描述（从Intent获取）
    public String updateDesc = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);

        // initViews must run before the intent extras are read, because those branches call
        // setText on the views it looks up.
        initViews();
        initUpdateManager();

        // 禁止触摸外部取消
        setFinishOnTouchOutside(false);

        // 从Intent获取下载URL
        String url = getIntent().getStringExtra("download_url");
        // Each extra that is absent keeps its field default and the placeholder text set in
        // initViews.
        if (url != null) {
            downloadUrl = url;
        }

        // 从Intent获取版本名称
        String version = getIntent().getStringExtra("version_name");
        if (version != null) {
            versionName = version;
            tvVersionName.setText("新版本: " + version);
        }

        // 从Intent获取更新描述
        String desc = getIntent().getStringExtra("update_desc");
        if (desc != null) {
            updateDesc = desc;
            tvUpdateInfo.setText(desc);
        }

        // Update starts the download. Cancel only closes the page, which is possible because
        // touches outside are ignored.
        btnUpdate.setOnClickListener(v -> startDownload());
        btnCancel.setOnClickListener(v -> finish());
    }

    public final void initViews(){
        tvUpdateInfo = findViewById(R.id.tv_update_info);
        tvVersionName = findViewById(R.id.tv_version_name);
        tvProgress = findViewById(R.id.tv_progress);
        progressBar = findViewById(R.id.progress_bar);
        btnUpdate = findViewById(R.id.btn_update);
        btnCancel = findViewById(R.id.btn_cancel);

        // 初始状态
        progressBar.setVisibility(View.GONE);
        // The progress views stay hidden until startDownload reveals them.
        tvProgress.setVisibility(View.GONE);

        // 默认的更新描述文案
        tvUpdateInfo.setText("发现新版本，是否更新？");

        // 默认的版本名称
        tvVersionName.setText("新版本");
    }

    public final void initUpdateManager() {
        appUpdateManager = new AppUpdateManager(this);
    }

    /**
     * Disabling both buttons prevents a second download or leaving the page while one is running.
     * onError re-enables them.
     */
    public final void startDownload() {
        progressBar.setVisibility(View.VISIBLE);
        tvProgress.setVisibility(View.VISIBLE);
        btnUpdate.setEnabled(false);
        btnCancel.setEnabled(false);

        appUpdateManager.downloadUpdate(downloadUrl, new HttpClient.DownloadListener() {
                @Override
                public void onProgress(final int progress) {
                    runOnUiThread(() -> {
                        // The value is shown as a percentage, matching ProgressBar's default
                        // maximum of 100.
                        progressBar.setProgress(progress);
                        tvProgress.setText("下载进度: " + progress + "%");
                    });
                }

                @Override
                public void onComplete(final File file) {
                    // The file from onComplete goes to installApk, and the page closes right after
                    // the install is started.
                    runOnUiThread(() -> {
                        Toast.makeText(UpdateActivity.this,
                                "下载完成", Toast.LENGTH_SHORT).show();

                        // 安装APK
                        appUpdateManager.installApk(file);

                        // 关闭更新页面
                        finish();
                    });
                }

                @Override
                public void onError(final String error) {
                    runOnUiThread(() -> {
                        Toast.makeText(UpdateActivity.this,
                                "下载失败: " + error,
                                Toast.LENGTH_LONG).show();
                        // Only the buttons are restored. The progress views stay visible with
                        // their last value.
                        btnUpdate.setEnabled(true);
                        btnCancel.setEnabled(true);
                    });
                }
            });
    }
}
