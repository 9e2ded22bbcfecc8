/*
 * Exercises LogUtils' file output and the CrashHandler that App installs at start: which calls
 * reach which file, the size and age pruning that init performs, and the content of a crash
 * report. Files live under logs in the external files directory, with daily network logs and a
 * single crash/crash.log. Writes are asynchronous, so the checks poll with waitFor.
 */
package app.uniapp;

import static com.renterio.inroadai.TestServer.read;
import static com.renterio.inroadai.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 11 and 12: LogUtils' files and the crash handler App installs. */
@RunWith(RobolectricTestRunner.class)
public class LogsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final File logs = new File(context.getExternalFilesDir(null), "logs");

    /**
     * Formats the date daysAgo days before today as yyyy-MM-dd, the same pattern the network log
     * names use. For example, daysAgo 8 names a file one day past the seven-day limit.
     */
    private static String day(int daysAgo) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -daysAgo);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(calendar.getTime());
    }

    @Test
    public void errorLinesGoToTheDaysNetworkLogAndCrashReportsToCrashLog() throws Exception {
        LogUtils.companion.logNetworkError("http://127.0.0.1/x", "超时");
        // info writes nothing to the network file, which the last check in this test confirms.
        LogUtils.companion.info("Tag", "不写入文件");
        LogUtils.companion.errorWithFile("Tag", "崩溃了");

        File network = new File(logs, "network/network_" + day(0) + ".log");
        File crash = new File(logs, "crash/crash.log");
        // The network checks run only after the crash line appears, so they rely on the earlier
        // network write having already landed.
        waitFor(() -> read(crash).contains(" CRASH/Tag: 崩溃了"));
        assertTrue(read(network).contains(" E/Network: "));
        // Network errors are written in a boxed layout, which is why the line starts with the │
        // character.
        assertTrue(read(network).contains("│ Error: 超时"));
        assertFalse(read(network).contains("不写入文件"));
    }

    @Test
    public void initEmptiesACrashLogOver5MbAndDeletesNetworkLogsOlderThan7Days() throws Exception {
        File crash = new File(logs, "crash/crash.log");
        try (RandomAccessFile file = new RandomAccessFile(crash, "rw")) {
            // One byte over 5 MB, the smallest size that init is expected to empty.
            file.setLength(5 * 1024 * 1024 + 1);
        }
        // Files 8 and 6 days old fall on either side of the seven-day cutoff, so only the older
        // one should be deleted.
        File old = new File(logs, "network/network_" + day(8) + ".log");
        File recent = new File(logs, "network/network_" + day(6) + ".log");
        Files.write(old.toPath(), new byte[]{1});
        Files.write(recent.toPath(), new byte[]{1});

        // init is called again here after App already ran it at start, so pruning is expected on
        // every call, not only the first.
        LogUtils.companion.getInstance().init(context, true);

        assertEquals(0, crash.length());
        assertFalse(old.exists());
        assertTrue(recent.exists());
    }

    @Test
    public void theCrashHandlerWritesDeviceInfoAndTheStackTraceToCrashLog() throws Exception {
        CrashHandler handler = CrashHandler.companion.getInstance();
        // App's start-up has already installed the handler as the default for uncaught exceptions.
        assertSame(handler, Thread.getDefaultUncaughtExceptionHandler());

        // handleException is called directly, so the test process does not crash.
        assertTrue(handler.handleException(new IllegalStateException("boom")));

        File crash = new File(logs, "crash/crash.log");
        waitFor(() -> read(crash).contains("java.lang.IllegalStateException: boom"));
        // The report is expected to hold the app version, device fields such as MODEL, and the
        // full stack trace, whose frames include this test class.
        assertTrue(read(crash).contains("应用版本号: 1"));
        assertTrue(read(crash).contains("MODEL: "));
        assertTrue(read(crash).contains("at app.uniapp.LogsTest."));
    }
}
