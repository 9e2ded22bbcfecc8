/*
 * Downloads an update APK into the app's external download folder and opens the system package
 * installer for a given file. The two steps are separate: downloadUpdate reports through the
 * listener, and the caller passes the downloaded file to installApk.
 */
package app.uniapp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import app.http.HttpClient;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;

public final class AppUpdateManager {
   public final Context context;

   public final String tag;

   public AppUpdateManager(Context context) {
       super();
       Intrinsics.checkNotNullParameter(context, "context");
       this.context = context;
       this.tag = "AppUpdateManager";
   }

   public final void downloadUpdate(String url, HttpClient.DownloadListener listener) {
      Intrinsics.checkNotNullParameter(url, "url");
      Intrinsics.checkNotNullParameter(listener, "listener");
      // This can be null when external storage is unavailable; the listener then receives an error
      // and no download starts.
      File downloadDir = this.context.getExternalFilesDir("download");
      if (downloadDir == null) {
         listener.onError("无法获取下载目录");
      } else {
         if (!downloadDir.exists()) {
            downloadDir.mkdirs();
         }

         // A fixed file name, so every download targets the same path.
         File outputFile = new File(downloadDir, "app_update.apk");
         HttpClient.companion.getInstance().downloadFile(url, outputFile, listener);
      }
   }

   public final void installApk(File apkFile) {
      Intrinsics.checkNotNullParameter(apkFile, "apkFile");
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      Uri apkUri;
      // From Android N, file URIs cannot be handed to other apps, so a FileProvider content URI
      // with a read grant is used. The authority must match a provider declared as the package
      // name plus ".fileprovider".
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
         apkUri = FileProvider.getUriForFile(this.context, this.context.getPackageName() + ".fileprovider", apkFile);
         intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      } else {
         apkUri = Uri.fromFile(apkFile);
      }

      intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
      this.context.startActivity(intent);
   }
}
