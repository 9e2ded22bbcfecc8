/*
 * Downloads a mini-program package file into app-specific external storage, then installs it
 * through DCUniMPSDK and reports the outcome to an UpdateListener. downloadUpdate starts the flow,
 * and its completion callback hands the file to installWgt. Download and install failures dismiss
 * the progress dialog before calling onFailure. The dialog field is only cleared here, never set,
 * so progress appears only if the caller assigns it.
 */
package app.uniapp;

import android.content.Context;
import android.util.Log;

import app.http.HttpClient;

import app.ui.UpdateProgressDialog;

import io.dcloud.feature.sdk.DCUniMPSDK;
import io.dcloud.feature.unimp.config.UniMPReleaseConfiguration;

import java.io.File;

/**
 * UniApp资源包更新工具
 */
public final class UniAppUpdater {
	public final String tag = "UniAppUpdater";
	public final Context context;
	public UpdateProgressDialog dialog;

	public UniAppUpdater(Context context) {
		this.context = context;
	}

	public interface UpdateListener {
		void onSuccess();

		void onFailure(String error);

		void onDownloadProgress(int progress);
	}

	/**
	 * 更新对话框信息
	 */
	public void updateDialog(int progress, String message) {
		if (dialog != null) {
			if (dialog != null) {
				dialog.setProgress(progress);
			}
			if (message != null && dialog != null) {
				dialog.setMessage(message);
			}
		}
	}

	/**
	 * 关闭对话框
	 */
	public void dismissDialog() {
		if (dialog != null) {
			dialog.dismiss();
		}
		// Cleared so that later updateDialog and dismissDialog calls do nothing.
		dialog = null;
	}

	public void downloadUpdate(String downloadUrl, UpdateListener listener) {
		File cacheDir = context.getExternalFilesDir("uniapp_updates");
		// getExternalFilesDir returns null when external storage is unavailable; in this case the
		// dialog is not dismissed.
		if (cacheDir == null) {
			listener.onFailure("无法获取下载目录");
			return;
		}
		
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		
		// The file name is fixed, so each download overwrites the file left by the previous one.
		File wgtFile = new File(cacheDir, "__UNI__PLACEHOLDER.wgt");
		HttpClient.companion.getInstance().downloadFile(downloadUrl, wgtFile, new HttpClient.DownloadListener() {
			@Override
			public void onProgress(int progress) {
				// Progress goes only to the listener; the dialog is not updated until the download
				// completes.
				listener.onDownloadProgress(progress);
			}

			@Override
			public void onComplete(File file) {
				updateDialog(100, "下载完成，正在安装...");
				
				// 安装WGT包
				installWgt(file, listener);
			}

			@Override
			public void onError(String error) {
				Log.e(tag, "下载UniApp更新包失败: " + error);
				dismissDialog();
				listener.onFailure("下载失败: " + error);
			}
		});
	}

	/**
	 * 安装WGT包
	 *
	 * @param wgtFile  WGT文件
	 * @param listener 更新监听器
	 */
	public void installWgt(File wgtFile, UpdateListener listener) {
		try {
			// 检查uni-app是否已初始化
			if (!DCUniMPSDK.getInstance().isInitialize()) {
				dismissDialog();
				listener.onFailure("UniApp SDK未初始化");
				return;
			}

			// 配置安装参数
			UniMPReleaseConfiguration wgtConfig = new UniMPReleaseConfiguration();
			wgtConfig.wgtPath = wgtFile.getAbsolutePath();  // 设置WGT文件路径

			// 安装WGT
			DCUniMPSDK.getInstance().releaseWgtToRunPath(
					"__UNI__0000000",  // 小程序AppID
					wgtConfig,         // 安装配置
					(code, data) -> {   // 安装回调
						dismissDialog();
						// 安装完成回调中判断是否成功
						if (code == 1) {
							Log.d(tag, "UniApp更新包安装成功");
							listener.onSuccess();

							// 删除临时文件
							if (wgtFile.exists()) {
								wgtFile.delete();
							}
						} else {
							String errorMsg = data != null ? data.toString() : "未知错误";
							Log.e(tag, "UniApp更新包安装失败: " + errorMsg);
							listener.onFailure("安装失败: " + errorMsg);
						}
					}
			);
		} catch (Exception e) {
			dismissDialog();
			Log.e(tag, "安装WGT包异常: " + e.getMessage());
			listener.onFailure("安装过程发生异常: " + e.getMessage());
		}
	}
}
