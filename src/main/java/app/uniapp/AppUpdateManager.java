package app.uniapp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import app.http.HttpClient;

import app.lang.NullChecks;

import java.io.File;

public final class AppUpdateManager {
   public final Context context;

   public final String tag;

   public AppUpdateManager(Context context) {
       super();
       NullChecks.checkParameter(context, "context");
       this.context = context;
       this.tag = "AppUpdateManager";
   }

   public final void downloadUpdate(String url, HttpClient.DownloadListener listener) {
      NullChecks.checkParameter(url, "url");
      NullChecks.checkParameter(listener, "listener");
      File downloadDir = this.context.getExternalFilesDir("download");
      if (downloadDir == null) {
         listener.onError2("无法获取下载目录");
      } else {
         if (!downloadDir.exists()) {
            downloadDir.mkdirs();
         }

         File outputFile = new File(downloadDir, "app_update.apk");
         HttpClient.companion.getInstance().downloadFile(url, outputFile, listener);
      }
   }

   public final void installApk(File apkFile) {
      NullChecks.checkParameter(apkFile, "apkFile");
      Intent intent = new Intent("android.intent.action.VIEW");
      intent.setFlags(268435456);
      Uri apkUri;
      if (Build.VERSION.SDK_INT >= 24) {
         apkUri = FileProvider.getUriForFile(this.context, this.context.getPackageName() + ".fileprovider", apkFile);
         NullChecks.checkNotNull(intent.addFlags(1));
      } else {
         apkUri = Uri.fromFile(apkFile);
      }

      intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
      this.context.startActivity(intent);
   }
}
