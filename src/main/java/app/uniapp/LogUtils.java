/*
 * Sends app logging to Logcat and, when enabled at init, also appends selected entries to files
 * under the app's external files directory. errorWithFile entries go to crash/crash.log, and
 * ERROR-level messages passed to log go to a per-day network file. File writes are queued on one
 * single-thread executor, so they run off the caller's thread and in submission order. The
 * companion builds boxed request, response and error blocks and hands them to log, while error and
 * info go to logByLevel and only reach Logcat. init must run first; until then enabled is false
 * and nothing is written to files.
 */
package app.uniapp;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;

import kotlin.text.StringsKt;

/**
 * 日志工具类
 * 用于记录应用运行日志，便于问题排查
 * 支持日志清理和网络请求错误记录
 */
public final class LogUtils {
    public final String TAG = "LogUtils";
    
    public File logDir;
    public File crashDir;
    public File networkDir;
    /**
     * crashFile is assigned by trimCrashLog and networkFile by createNetworkLogFile; while either
     * is null the matching save method drops its messages.
     */
    public File crashFile;
    public File networkFile;
    /**
     * Stays false when init is given false or when any step of directory setup throws.
     */
    public boolean enabled;
    
    /**
     * dateFormat both names network files and parses their names back in deleteOldLogs, so the two
     * uses must keep the same pattern.
     */
    public final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    /**
     * One worker thread serializes file writes from all callers, so lines land in the order their
     * tasks were queued.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    // 单例模式
    public static final Lazy<LogUtils> instance = LazyKt.lazy(LazyThreadSafetyMode.SYNCHRONIZED, () -> new LogUtils());

    public LogUtils() {
    }

    // 伴生对象，提供静态调用入口
    public static final LogUtilsCompanion companion = new LogUtilsCompanion();

    public static final class LogUtilsCompanion {
        public LogUtilsCompanion() { }

        public LogUtils getInstance() {
            return LogUtils.instance.getValue();
        }

        /**
         * 记录错误日志
         */
        public void error(String tag, String message) {
            // Reaches Logcat only and never a file, unlike errorWithFile.
            getInstance().logByLevel(android.util.Log.ERROR, tag, message);
        }

        /**
         * 记录错误日志并同时记录到崩溃日志文件
         */
        public void errorWithFile(String tag, String message) {
            getInstance().logError(tag, message);
        }

        /**
         * 记录info日志
         */
        public void info(String tag, String message) {
            getInstance().logByLevel(android.util.Log.INFO, tag, message);
        }

        /**
         * 记录网络请求日志
         */
        public void logNetworkRequest(String url, String method, Map<String, String> headers, Object params) {
            StringBuilder sb = new StringBuilder();
            sb.append("\n\u250c\u2500\u2500\u2500\u2500\u2500\u2500 Request \u2500\u2500\u2500\u2500\u2500\u2500\u2510");
            sb.append("\n│ URL: ").append(url);
            sb.append("\n│ Method: ").append(method);

            if (headers != null && !headers.isEmpty()) {
                sb.append("\n│ Headers:");
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    sb.append("\n│    ").append(entry.getKey()).append(": ").append(entry.getValue());
                }
            }

            if (params != null) {
                sb.append("\n│ Params: ").append(params.toString());
            }

            sb.append("\n\u2514\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2518");
            // Logged at INFO, so request blocks go to Logcat but are never written to the network
            // file.
            getInstance().log(android.util.Log.INFO, "Network", sb.toString());
        }

        /**
         * 记录网络响应日志
         */
        public void logNetworkResponse(String url, int code, long duration, String body) {
            StringBuilder sb = new StringBuilder();
            sb.append("\n\u250c\u2500\u2500\u2500\u2500\u2500\u2500 Response \u2500\u2500\u2500\u2500\u2500\u2500\u2510");
            sb.append("\n│ URL: ").append(url);
            sb.append("\n│ Status: ").append(code);
            sb.append("\n│ Time: ").append(duration).append("ms");

            if (body != null) {
                // 如果响应体太长，只记录前1000个字符
                if (body.length() > 1000) {
                    // For example, a 1500-character body becomes its first 1000 characters
                    // followed by "... (500 more characters)".
                    body = body.substring(0, 1000) + "... (" + (body.length() - 1000) + " more characters)";
                }
                sb.append("\n│ Body: ").append(body);
            }

            sb.append("\n\u2514\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2518");
            getInstance().log(android.util.Log.INFO, "Network", sb.toString());
        }

        /**
         * 记录网络错误日志
         */
        public void logNetworkError(String url, String errorMessage) {
            StringBuilder sb = new StringBuilder();
            sb.append("\n\u250c\u2500\u2500\u2500\u2500\u2500\u2500 Error \u2500\u2500\u2500\u2500\u2500\u2500\u2510");
            sb.append("\n│ URL: ").append(url);
            sb.append("\n│ Error: ").append(errorMessage);
            sb.append("\n\u2514\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2518");
            // This is the only companion helper that logs at ERROR, so it is the only one whose
            // output reaches the network file when enabled.
            getInstance().log(android.util.Log.ERROR, "Network", sb.toString());
        }

    }

    /**
     * 初始化日志工具
     */
    public void init(Context context, boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            // When disabled, no directories are created and both file fields stay null, so later
            // save calls return at once.
            return;
        }

        // Any exception in this setup is caught below and turns file logging off.
        try {
            // 初始化日志目录和文件
            logDir = new File(context.getExternalFilesDir(null), "logs");
            if (!logDir.exists()) {
                logDir.mkdirs();
            }

            // 创建不同类型的日志目录
            crashDir = new File(logDir, "crash");
            networkDir = new File(logDir, "network");

            // 确保目录存在
            crashDir.mkdirs();
            networkDir.mkdirs();

            // 清理旧日志
            trimCrashLog();
            createNetworkLogFile();

            android.util.Log.i(TAG, "崩溃日志文件路径: " + (crashFile != null ? crashFile.getAbsolutePath() : null));
            android.util.Log.i(TAG, "网络错误日志文件路径: " + (networkFile != null ? networkFile.getAbsolutePath() : null));
        } catch (Exception e) {
            android.util.Log.e(TAG, "初始化日志文件失败: " + e.getMessage());
            // Later log and logError calls then skip file output and only write to Logcat.
            this.enabled = false;
        }
    }

    /**
     * 清理崩溃日志文件
     * 如果文件过大，清空原文件
     */
    public void trimCrashLog() {
        if (crashDir == null) {
            return;
        }

        crashFile = new File(crashDir, "crash.log");
        // The limit is 5 × 1024 × 1024 = 5,242,880 bytes. Size is checked only here, at init, and
        // an oversized file is emptied rather than rotated, so all of its earlier entries are
        // lost.
        if (crashFile.exists() && crashFile.length() > 5 * 1024 * 1024) { // 限制5MB
            try {
                // 清空当前文件
                java.io.FileWriter writer = new java.io.FileWriter(crashFile, false);
                writer.write("");
                writer.close();
                android.util.Log.i(TAG, "崩溃日志文件过大，已清空");
            } catch (IOException e) {
                android.util.Log.e(TAG, "清空崩溃日志文件失败: " + e.getMessage());
            }
        }
    }

    /**
     * 创建或清理网络错误日志文件
     */
    public void createNetworkLogFile() {
        if (networkDir == null) {
            return;
        }

        // 使用日期作为文件名
        String dateStr = dateFormat.format(new Date());
        // The name is "network_" plus the day in yyyy-MM-dd form, so each calendar day gets its
        // own file.
        networkFile = new File(networkDir, "network_" + dateStr + ".log");

        // 清理过时的网络日志文件（保存7天内的日志）
        deleteOldLogs(networkDir, "network_", 7);
    }

    /**
     * 将日志级别映射到Android的Log级别
     */
    public void logByLevel(int level, String tag, String message) {
        // VERBOSE through WARN map to their own Log calls, and ERROR and ASSERT both go to Log.e.
        // The value 8 goes to Log.i, and any other value logs nothing.
        switch (level) {
            case android.util.Log.VERBOSE:
                android.util.Log.v(tag, message);
                break;
            case android.util.Log.DEBUG:
                android.util.Log.d(tag, message);
                break;
            case android.util.Log.INFO:
                android.util.Log.i(tag, message);
                break;
            case android.util.Log.WARN:
                android.util.Log.w(tag, message);
                break;
            case android.util.Log.ERROR:
            case android.util.Log.ASSERT:
                android.util.Log.e(tag, message);
                break;
            case 8:
                android.util.Log.i(tag, message);
                break;
            default:
                break;
        }
    }

    // 记录日志，错误级别同时写入网络日志文件
    public void log(int level, String tag, String message) {
        // 标准输出
        switch (level) {
            // Only ERROR and INFO keep their level in Logcat; every other level is printed as
            // debug.
            case android.util.Log.ERROR:
                android.util.Log.e(tag, message);
                break;
            case android.util.Log.INFO:
                android.util.Log.i(tag, message);
                break;
            default:
                android.util.Log.d(tag, message);
                break;
        }

        // 文件输出
        if (!enabled) {
            return;
        }

        // Only ERROR messages are queued for the network file; other levels stay in Logcat only.
        if (level == android.util.Log.ERROR) {
            saveNetworkLogAsync(level, tag, message);
        }
    }

    /**
     * 记录错误日志并同时写入崩溃日志文件
     */
    public void logError(String tag, String message) {
        // 标准输出
        android.util.Log.e(tag, message);

        // 文件输出
        if (!enabled) {
            return;
        }

        // Unlike log, this queues a crash-file write on every call, with no level check.
        saveCrashLogAsync(tag, message);
    }

    /**
     * 将日志写入崩溃日志文件
     */
    public void saveCrashLogAsync(String tag, String message) {
        // Null when init was not run or logging is disabled, in which case the message is silently
        // dropped.
        if (crashFile == null) {
            return;
        }

        executor.execute(() -> {
            try (java.io.FileWriter writer = new java.io.FileWriter(crashFile, true)) {
                // The timestamp is taken when the queued task runs, not when logError was called,
                // so a backed-up queue can stamp entries later than they happened.
                String dateTime = dateTimeFormat.format(new Date());
                writer.append(dateTime)
                        .append(" CRASH/")
                        .append(tag)
                        .append(": ")
                        .append(message)
                        .append("\n");
                writer.flush();
            } catch (IOException e) {
                android.util.Log.e(TAG, "写入崩溃日志文件失败: " + e.getMessage());
            }
        });
    }

    /**
     * 将日志写入网络日志文件
     */
    public void saveNetworkLogAsync(int level, String tag, String message) {
        if (networkFile == null) {
            return;
        }

        executor.execute(() -> {
            try {
                // 每天创建新文件
                String todayDate = dateFormat.format(new Date());
                // Recovers the date from the current file name: for "network_D.log" this yields D.
                // If a delimiter is missing, substringBefore and substringAfter fall back to the
                // whole name.
                String currentFileDate = networkFile != null ? StringsKt.substringAfter(StringsKt.substringBefore(networkFile.getName(), ".log", networkFile.getName()), "network_", networkFile.getName()) : null;

                if (!todayDate.equals(currentFileDate)) {
                    // On a day change this runs on the executor thread, moving networkFile to the
                    // new day's file and pruning old ones before the write below.
                    createNetworkLogFile();
                }

                java.io.FileWriter writer = new java.io.FileWriter(networkFile, true);
                String dateTime = dateTimeFormat.format(new Date());
                // Through log this level is always ERROR, so lines carry "E"; "D" appears only
                // when the method is called directly with another level.
                String levelStr = level == android.util.Log.ERROR ? "E" : "D"; // 只关注错误和调试级别
                writer.append(dateTime)
                        .append(" ")
                        .append(levelStr)
                        .append("/")
                        .append(tag)
                        .append(": ")
                        .append(message)
                        .append("\n");
                writer.flush();
                writer.close();
            } catch (IOException e) {
                android.util.Log.e(TAG, "写入网络日志文件失败: " + e.getMessage());
            }
        });
    }

    /**
     * 删除指定前缀的过期日志文件
     *
     * @param dir    日志目录
     * @param prefix 文件前缀
     * @param days   保留天数
     */
    public void deleteOldLogs(File dir, String prefix, int days) {
        // listFiles returns null if the directory is missing or cannot be read, which the check
        // below treats like an empty directory.
        File[] files = dir.listFiles((file, name) -> name.startsWith(prefix) && name.endsWith(".log"));

        if (files == null || files.length == 0) {
            return;
        }

        java.util.Calendar cal = java.util.Calendar.getInstance();
        // The cutoff is now minus the given number of days, keeping the current time of day. With
        // days = 7 at 10:00, a file dated seven days back parses to midnight, which is before the
        // cutoff, so it is deleted. Today's file and those from the six days before it are kept.
        cal.add(java.util.Calendar.DATE, -days);
        java.util.Date cutoffDate = cal.getTime();

        for (File file : files) {
            try {
                String dateStr = StringsKt.substringBefore(StringsKt.substringAfter(file.getName(), prefix, file.getName()), ".log", file.getName());
                // A name whose date part does not parse throws; the error is logged and that file
                // is kept.
                java.util.Date fileDate = dateFormat.parse(dateStr);
                if (fileDate != null && fileDate.before(cutoffDate)) {
                    file.delete();
                    android.util.Log.d(TAG, "已删除旧日志文件: " + file.getName());
                }
            } catch (Exception e) {
                android.util.Log.e(TAG, "解析日志文件日期失败: " + e.getMessage());
            }
        }
    }
}
