/*
 * Drives MainActivity and UpdateActivity under Robolectric against a local MockWebServer, covering
 * the privacy dialog, the version check request, opening the mini-program, downloading an APK and
 * releasing a wgt package. Each test gets a fresh server in setUp, with the app's base URL pointed
 * at it, and the server is shut down in tearDown. Replies are enqueued before the activity is
 * built because the check fires during start-up, and they are answered in queue order. waitFor
 * sleeps and idles the main looper until results from okhttp's threads land, while idle advances
 * the paused looper clock to reach delayed posts such as the one-second open. Mini-program events
 * are played through the callback MainActivity registered with the SDK singleton.
 */
package com.renterio.inroadai;

import static com.renterio.inroadai.TestServer.UP_TO_DATE;
import static com.renterio.inroadai.TestServer.bytes;
import static com.renterio.inroadai.TestServer.idle;
import static com.renterio.inroadai.TestServer.json;
import static com.renterio.inroadai.TestServer.loadingText;
import static com.renterio.inroadai.TestServer.sendEvent;
import static com.renterio.inroadai.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import app.uniapp.AppPrefs;
import app.upgrade.VersionChecker;

import com.renterio.inroadai.activity.MainActivity;
import com.renterio.inroadai.activity.UpdateActivity;

import io.dcloud.feature.sdk.DCUniMPSDK;
import io.dcloud.feature.sdk.Interface.IUniMP;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import onekeylogin.OneKeyLoginHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 1 to 5: start, consent, version check, app update and mini-program update. */
@RunWith(RobolectricTestRunner.class)
public class StartAndUpdateTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        TestServer.pointAppAt(server);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Marking the first install before the activity is built skips the privacy dialog, as the
     * later-start test asserts, so the version check starts at once.
     */
    private MainActivity startConsented() {
        AppPrefs.instance.markFirstInstall();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Sets only the named flag to true and points both download URLs at the same address, e.g.
     * "upgradeApp" with an apk URL gives {"upgradeApp":true,"data":{...}}.
     */
    private static String checkUrl(String upgrade, String url) {
        return "{\"" + upgrade + "\":true,\"data\":{\"appUpgradeVersion\":\"2.0\",\"appUpgradeUrl\":\"" + url
                + "\",\"appLastUpgradeVersion\":\"修复问题\",\"uniappUpgradeVersion\":\"1.0.1\",\"uniappUpgradeUrl\":\"" + url + "\"}}";
    }

    @Test
    public void agreeingToPrivacyStoresConsentInitialisesLoginAndChecksTheVersion() throws Exception {
        server.enqueue(json(UP_TO_DATE));
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle(0) runs only the tasks already posted to the main looper, without moving its clock.
        idle(0);

        assertEquals("1", AppPrefs.instance.getFirstInstall());
        List<String> tokens = new ArrayList<>();
        // getLoginToken calls the listener synchronously and succeeds only once init got a
        // non-empty secret, so one token proves consent initialised the login.
        OneKeyLoginHelper.getInstance(app).getLoginToken(new OneKeyLoginHelper.TokenListener() {
            @Override
            public void onTokenSuccess(String token) {
                tokens.add(token);
            }

            @Override
            public void onTokenFailed(String reason) {
            }
        });
        assertEquals(1, tokens.size());
        // takeRequest blocks until a request arrives, so no waitFor is needed for the check.
        assertTrue(server.takeRequest().getPath().startsWith("/api/upgrade/check?"));
    }

    @Test
    public void decliningPrivacyFinishesWithoutACheck() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);

        assertTrue(activity.isFinishing());
        assertEquals("", AppPrefs.instance.getFirstInstall());
        // A request count of zero shows that declining sends no check.
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void laterStartChecksAtOnceAndOpensTheMiniProgramOneSecondAfterUpToDate() throws Exception {
        server.enqueue(json(UP_TO_DATE));
        MainActivity activity = startConsented();

        assertNull(ShadowDialog.getLatestDialog());
        RecordedRequest check = server.takeRequest();
        assertEquals("/api/upgrade/check", check.getRequestUrl().encodedPath());
        // The query carries the text "null" for the mini-program version while no wgt has been
        // released.
        assertEquals("1", check.getRequestUrl().queryParameter("appVersion"));
        assertEquals("null", check.getRequestUrl().queryParameter("uniAppVersion"));
        waitFor(() -> loadingText(activity).equals("正在准备启动..."));
        // Idling 999 ms and then 1 ms more pins the open to exactly 1000 ms after the up-to-date
        // reply.
        idle(999);
        assertFalse(activity.uniApp != null && activity.uniApp.isRuning());
        idle(1);
        assertTrue(activity.uniApp.isRuning());
        // The cast reaches appid on UniMP, the concrete type openUniMP returns.
        assertEquals("__UNI__0000000", ((DCUniMPSDK.UniMP) activity.uniApp).appid);
        assertEquals("即将进入应用...", loadingText(activity));
    }

    @Test
    public void aFailedCheckStillOpensTheMiniProgram() throws Exception {
        // A 500 reply must still lead to the same loading text and the same delayed open.
        server.enqueue(new MockResponse().setResponseCode(500));
        MainActivity activity = startConsented();

        waitFor(() -> loadingText(activity).equals("正在准备启动..."));
        idle(1000);
        assertTrue(activity.uniApp.isRuning());
    }

    @Test
    public void anSdkInitialisedWhileTheOpenPollsStillOpensTheMiniProgram() throws Exception {
        // Clearing context makes isInitialize() false, so the open at 1000 ms finds the SDK not
        // ready.
        ReflectionHelpers.setField(DCUniMPSDK.getInstance(), "context", null);
        server.enqueue(json(UP_TO_DATE));
        MainActivity activity = startConsented();
        waitFor(() -> loadingText(activity).equals("正在准备启动..."));
        idle(1000);
        assertEquals("正在初始化，请稍候...", loadingText(activity));

        DCUniMPSDK.getInstance().initialize(app);
        // Two seconds of looper time give the polling open room to see the SDK initialised and
        // open.
        idle(2000);

        assertTrue(activity.uniApp != null && activity.uniApp.isRuning());
    }

    @Test
    public void appUpdateDownloadsTheApkAndStartsItsInstall() throws Exception {
        server.enqueue(json(checkUrl("upgradeApp", server.url("/app.apk").toString())));
        // Queue order matters: the first reply answers the check, this one the download of 10000
        // zero bytes.
        server.enqueue(bytes(new byte[10000]));
        MainActivity activity = startConsented();
        // peekNextStartedActivity leaves the intent in place; getNextStartedActivity then takes it
        // to build UpdateActivity.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class, intent).setup().get();
        assertEquals("新版本: 2.0", update.tvVersionName.getText().toString());
        assertEquals("修复问题", update.tvUpdateInfo.getText().toString());

        update.btnUpdate.performClick();

        // The button is disabled on the click itself, before any download result arrives.
        assertFalse(update.btnUpdate.isEnabled());
        waitFor(update::isFinishing);
        // Discards the check request so the next request taken is the download.
        server.takeRequest();
        assertEquals("/app.apk", server.takeRequest().getPath());
        assertEquals(100, update.progressBar.getProgress());
        assertEquals("下载进度: 100%", update.tvProgress.getText().toString());
        Intent install = shadowOf(update).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The content URI comes from FileProvider, whose root cache setUp clears for each test's
        // folders.
        assertEquals("com.renterio.inroadai.fileprovider", install.getData().getAuthority());
        File apk = new File(app.getExternalFilesDir("download"), "app_update.apk");
        // The saved file's size equals the 10000 bytes served, so the whole body was written.
        assertEquals(10000, Files.size(apk.toPath()));
    }

    @Test
    public void aFailedApkDownloadShowsTheErrorAndReenablesTheButtonsAndCancelCloses() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404));
        // UpdateActivity is built directly with the download_url extra, so the 404 answers the
        // download and no check is made.
        Intent intent = new Intent(app, UpdateActivity.class).putExtra("download_url", server.url("/app.apk").toString());
        UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class, intent).setup().get();

        update.btnUpdate.performClick();

        waitFor(() -> update.btnUpdate.isEnabled());
        assertTrue(update.btnCancel.isEnabled());
        // The toast carries the HTTP status code, here 404.
        assertEquals("下载失败: 服务器响应错误: 404", ShadowToast.getTextOfLatestToast());
        assertFalse(update.isFinishing());
        update.btnCancel.performClick();
        assertTrue(update.isFinishing());
    }

    @Test
    public void miniProgramUpdateClosesDownloadsReleasesAndReopensIt() throws Exception {
        // Returns with the up-to-date check request already taken and the mini-program open.
        MainActivity activity = TestServer.startAndOpenMiniProgram(server);
        IUniMP first = activity.uniApp;
        // Advances ten seconds so delayed work posted during the start has run before the event.
        idle(10000);
        server.enqueue(json(checkUrl("upgradeUniapp", server.url("/app.wgt").toString())));
        server.enqueue(bytes(TestServer.wgt("101")));

        // The versionCheck event goes through MainActivity's registered callback and starts a new
        // check.
        sendEvent("versionCheck", null, null);

        waitFor(() -> loadingText(activity).equals("更新完成，正在启动..."));
        // The first instance must be closed before release; assertNotSame below then holds because
        // openUniMP builds a new UniMP when the current one is not running.
        assertFalse(first.isRuning());
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.loading_progress)).getProgress());
        idle(1000);
        assertNotSame(first, activity.uniApp);
        assertTrue(activity.uniApp.isRuning());
        // Version code "101" is read from manifest.json in the wgt now at the run path.
        assertEquals("101", new VersionChecker(activity).getUniAppVersionCode());
    }

    @Test
    public void aMiniProgramUpdateBeforeTheFirstOpenDownloadsReleasesAndOpensIt() throws Exception {
        server.enqueue(json(checkUrl("upgradeUniapp", server.url("/app.wgt").toString())));
        server.enqueue(bytes(TestServer.wgt("101")));
        MainActivity activity = startConsented();

        waitFor(() -> loadingText(activity).equals("更新完成，正在启动..."));
        idle(1000);
        assertTrue(activity.uniApp.isRuning());
        assertEquals("101", new VersionChecker(activity).getUniAppVersionCode());
    }

    @Test
    public void aMiniProgramThatCannotBeReleasedIsToastedAndReopened() throws Exception {
        MainActivity activity = TestServer.startAndOpenMiniProgram(server);
        idle(10000);
        server.enqueue(json(checkUrl("upgradeUniapp", server.url("/app.wgt").toString())));
        // Bytes that are not a zip make ZipFile throw in releaseWgtToRunPath, which answers code
        // -1 with a message.
        server.enqueue(bytes("not a zip".getBytes("UTF-8")));

        sendEvent("versionCheck", null, null);

        waitFor(() -> loadingText(activity).equals("正在启动..."));
        // Only the prefix is checked, since the message ends with the exception's text.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("UniApp更新失败: 安装失败: "));
        idle(1000);
        assertTrue(activity.uniApp.isRuning());
        // With no wgt released, the version code stays "null" as before the update.
        assertEquals("null", new VersionChecker(activity).getUniAppVersionCode());
    }
}
