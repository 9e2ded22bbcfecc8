package com.renterio.inroadai;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import android.os.Looper;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import app.http.UrlBuilder;
import app.uniapp.AppPrefs;

import com.renterio.inroadai.activity.MainActivity;

import io.dcloud.feature.sdk.DCUniMPSDK;
import io.dcloud.feature.unimp.DCUniMPJSCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Test helpers: a MockWebServer on 127.0.0.1 the app is pointed at, and waiting for okhttp's threads. */
public final class TestServer {
    /**
     * Both flags false: no download, and the mini-program opens after the usual delay.
     */
    public static final String UP_TO_DATE = "{\"upgradeApp\":false,\"upgradeUniapp\":false}";

    private TestServer() {
    }

    public static MockWebServer start() throws IOException {
        // Robolectric gives each test new folders, while FileProvider keeps the first roots it saw.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        MockWebServer server = new MockWebServer();
        // Port 0 lets the system choose a free port, so runs do not clash on a fixed one.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        return server;
    }

    /** Saves the server address as getCodeData does, so the app's API requests go to the server. */
    public static String pointAppAt(MockWebServer server) {
        // The base URL ends in /api, so the version check arrives as /api/upgrade/check.
        String address = server.url("/api").toString();
        Context context = RuntimeEnvironment.getApplication();
        AppPrefs.instance.setBaseUrl(address);
        UrlBuilder.setEnvironment(context, UrlBuilder.Environment.PROD, address);
        return address;
    }

    public static MockResponse json(String body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
    }

    public static MockResponse bytes(byte[] body) {
        // Raw bytes go in through a Buffer, because a zip or zero-filled apk must not be sent as
        // text.
        return new MockResponse().setBody(new Buffer().write(body));
    }

    /** A wgt package: a zip whose manifest.json carries the given version code. */
    public static byte[] wgt(String versionCode) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("manifest.json"));
            // getAppVersionInfo reads the "version" object of this manifest, so the code given
            // here becomes the released version code.
            zip.write(("{\"version\":{\"name\":\"1.0.1\",\"code\":\"" + versionCode + "\"}}").getBytes("UTF-8"));
            zip.closeEntry();
        }
        return out.toByteArray();
    }

    /** Runs the main looper until the condition holds (okhttp answers on its own threads). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 250 rounds with a 20 ms sleep each, so about five seconds or more. Each round
        // runs what okhttp's threads posted to the main looper.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // Checked once more after the loop, so a condition met in the last round still passes.
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    public static void idle(long millis) {
        // Advances the paused main looper's clock and runs the delayed tasks that fall due within
        // the given time.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static String loadingText(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.loading_text)).getText().toString();
    }

    /** A later start (consent given): up to date, so the mini-program opens one second after the check. */
    public static MainActivity startAndOpenMiniProgram(MockWebServer server) throws Exception {
        server.enqueue(json(UP_TO_DATE));
        AppPrefs.instance.markFirstInstall();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> loadingText(activity).equals("正在准备启动..."));
        // The one second after the check opens the mini-program. Taking the check request here
        // makes later takeRequest calls see the next request.
        idle(1000);
        server.takeRequest();
        return activity;
    }

    /** Plays the mini-program: sends an event to the callback MainActivity registered. */
    public static void sendEvent(String event, Object data, DCUniMPJSCallback callback) {
        // The appid must be the one the app opens. This throws NullPointerException if no event
        // callback has been registered.
        DCUniMPSDK.getInstance().eventCallBack.onUniMPEventReceive("__UNI__0000000", event, data, callback);
    }

    /** A file's text; empty while it cannot be read. */
    public static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A missing or unreadable file gives "".
            return "";
        }
    }
}
