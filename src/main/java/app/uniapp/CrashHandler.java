/*
 * Process-wide handler for uncaught exceptions that writes a crash log and then ends the process.
 * The log holds app version fields, the fields declared on Build and the stack trace. A single
 * lazily created instance is reached through Companion.getInstance. init must run first to store
 * the Context and install the instance as default handler, keeping the previous default. On a
 * crash, handleException gathers data through collectDeviceInfo and writeCrashLog before the
 * process is killed.
 */
package app.uniapp;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.jvm.internal.ArrayIteratorKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.Thread.UncaughtExceptionHandler;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class CrashHandler implements UncaughtExceptionHandler {
   public static final CrashHandler.Companion companion;

   public final String tag = "CrashHandler";

   public Context context;

   /**
    * Created on first getValue in SYNCHRONIZED mode, so concurrent first callers share one
    * instance.
    */
   public static final Lazy instance;

   /**
    * The default handler that was in place before init; null if there was none.
    */
   public UncaughtExceptionHandler defaultHandler;

   static {
      companion = new CrashHandler.Companion(null);
      instance = LazyKt.lazy(LazyThreadSafetyMode.SYNCHRONIZED, () -> createInstance());
   }

   public static final Lazy getInstanceHolder() {
      return instance;
   }

   public static final CrashHandler createInstance() {
      return new CrashHandler();
   }

   public final void init(Context context) {
      Intrinsics.checkNotNullParameter(context, "context");
      this.context = context;
      // Saving the old handler before replacing it keeps a fallback for exceptions that
      // handleException declines.
      this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
      Thread.setDefaultUncaughtExceptionHandler(this);
      LogUtils.companion.info(this.tag, "崩溃日志处理器初始化完成");
   }

   @Override
   public void uncaughtException(Thread thread, Throwable ex) {
      Intrinsics.checkNotNullParameter(thread, "thread");
      Intrinsics.checkNotNullParameter(ex, "ex");
      // ex has already passed the null check, so handleException returns true and the crash branch
      // runs. The previous handler is used only when handling returns false.
      if (!this.handleException(ex) && this.defaultHandler != null) {
         UncaughtExceptionHandler handler = this.defaultHandler;
         if (handler != null) {
            handler.uncaughtException(thread, ex);
            return;
         }
      } else {
         try {
            // The one-second pause lets the log write progress before the process is killed.
            Thread.sleep(1000L);
         } catch (InterruptedException e) {
            LogUtils.companion.error(this.tag, "等待日志写入过程被中断: " + e.getMessage());
         }

         android.os.Process.killProcess(android.os.Process.myPid());
         // System.exit follows as a second way to end the process in case killProcess returns.
         System.exit(1);
      }

   }

   public final boolean handleException(Throwable ex) {
      if (ex == null) {
         return false;
      } else {
         Map<String, String> deviceInfo = this.collectDeviceInfo();
         this.writeCrashLog(deviceInfo, ex);
         return true;
      }
   }

   public final Map<String, String> collectDeviceInfo() {
      Map<String, String> info = new LinkedHashMap<>();

      try {
         // context is null until init runs; then no app version entries are added, but Build
         // fields still are.
         PackageManager pm = this.context != null ? this.context.getPackageManager() : null;
         PackageInfo pi = null;
         if (pm != null) {
            String packageName = this.context != null ? this.context.getPackageName() : null;
            if (packageName == null) {
               packageName = "";
            }
            pi = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
         }
         if (pi != null) {
            String versionName = pi.versionName;
            if (versionName == null) {
               versionName = "未知";
            }

            info.put("应用版本", versionName);
            info.put("应用版本号", String.valueOf(pi.versionCode));
         }
      } catch (PackageManager.NameNotFoundException e) {
         LogUtils.companion.error(this.tag, "收集应用信息出错: " + e.getMessage());
      }

      // Reads every field declared on Build with get(null) and stores it under its field name,
      // with a placeholder when the value is null. LinkedHashMap keeps insertion order, so app
      // entries come first in the log.
      Iterator fieldIterator = ArrayIteratorKt.iterator(Build.class.getDeclaredFields());

      while(fieldIterator.hasNext()) {
         Field field = (Field)fieldIterator.next();

         try {
            field.setAccessible(true);
            Object value = field.get(null);
            String s = value != null ? value.toString() : null;
            String name = field.getName();
            String text;
            if (s == null) {
               text = "未知";
            } else {
               text = s;
            }

            info.put(name, text);
         } catch (Exception e) {
            LogUtils.companion.error(this.tag, "收集系统信息出错: " + e.getMessage());
         }
      }

      return info;
   }

   /**
    * Builds one text block: a header with the local time, one "key: value" line per entry in map
    * order, then the printed stack trace, and passes it to errorWithFile. Keys and values are cast
    * to String, so a map holding other types throws ClassCastException.
    */
   public final void writeCrashLog(Map deviceInfo, Throwable ex) {
      StringBuilder log = new StringBuilder();
      DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
      String time = sdf.format(new Date());
      log.append("\n\n============================== 崩溃信息 ==============================\n");
      log.append("崩溃时间: " + time + "\n");
      log.append("\n--------------------- 设备信息 ---------------------\n");
      Set setOfEntry =  deviceInfo.entrySet();
      Iterator entryIterator = setOfEntry.iterator();

      while(entryIterator.hasNext()) {
         Map.Entry entry = (Map.Entry)entryIterator.next();
         log.append((String)entry.getKey()).append(": ").append((String)entry.getValue()).append("\n");
      }

      log.append("\n--------------------- 崩溃堆栈 ---------------------\n");
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      ex.printStackTrace(pw);
      log.append(sw.toString());
      pw.close();
      log.append("\n====================================================================\n");
      LogUtils.companion.errorWithFile(this.tag, log.toString());
   }

   public static final class Companion {
      public Companion() {}

      public final CrashHandler getInstance() {
         // Forces the lazy holder, creating the shared handler on first call.
         return (CrashHandler) CrashHandler.getInstanceHolder().getValue();
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }
   }
}
