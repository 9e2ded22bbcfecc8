/*
 * Plays the mini program's events through the callback that MainActivity registers, using the
 * TestServer helpers. setUp starts a MockWebServer, points the app and the upload URL at it, and
 * starts MainActivity with the mini program open; sendEvent then delivers a named event with its
 * JSON data and a JS callback. Replies to the JS side collect in jsReplies, and events the host
 * sends to the mini program are read back from the UniMP's sentEvents.
 */
package com.renterio.inroadai;

import static com.renterio.inroadai.TestServer.json;
import static com.renterio.inroadai.TestServer.idle;
import static com.renterio.inroadai.TestServer.sendEvent;
import static com.renterio.inroadai.TestServer.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.appcompat.app.AlertDialog;

import app.http.HttpClient;
import app.http.UploadConfig;
import app.http.UrlBuilder;
import app.uniapp.AppPrefs;
import app.uniapp.UniMpLauncher;

import com.renterio.inroadai.activity.MainActivity;
import com.renterio.inroadai.activity.OneKeyLoginActivity;
import com.renterio.inroadai.activity.TransparentActivity;

import io.dcloud.feature.sdk.DCUniMPSDK;
import io.dcloud.feature.unimp.DCUniMPJSCallback;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 6 to 9: the mini-program's events, played through the callback MainActivity registers. */
@RunWith(RobolectricTestRunner.class)
public class MiniProgramEventsTest {
    /**
     * An SSE event payload: the url and header fields describe the request, and data becomes the
     * POST body, to which the app adds response_mode.
     */
    private static final String SSE_REQUEST = "{\"url\":\"/chat\",\"header\":{\"Authorization\":\"Bearer t\"},"
            + "\"data\":{\"capabilityId\":\"c1\",\"model\":\"m\",\"query\":\"你好\",\"inputs\":{},\"conversation_id\":\"\"}}";
    /**
     * A message event written as a JSON string literal. The outer quotes are part of the data, and
     * the test expects it to be relayed unchanged.
     */
    private static final String MESSAGE = "\"{\\\"event\\\": \\\"message\\\", \\\"answer\\\": \\\"hi\\\"}\"";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Object> jsReplies = new CopyOnWriteArrayList<>();
    /**
     * Each reply the host sends to JS through this callback is appended to jsReplies.
     */
    private final DCUniMPJSCallback jsCallback = jsReplies::add;
    private MockWebServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        TestServer.pointAppAt(server);
        UploadConfig.instance.setBaseUrl(server.url("/upload").toString());
        activity = TestServer.startAndOpenMiniProgram(server);
    }

    @After
    public void tearDown() throws Exception {
        // A stream's last callback closes the shared event source: let it end before the next test.
        OkHttpClient sse = HttpClient.companion.getInstance().sseClient;
        // sse is captured once before the wait. A null value means no stream was ever started, so
        // there is nothing to wait for.
        waitFor(() -> sse == null || sse.dispatcher().runningCallsCount() == 0);
        server.shutdown();
    }

    private List<Object[]> sent() {
        // Each entry is one event sent to the mini program: index 0 holds the event name and index
        // 1 its JSON payload.
        return ((DCUniMPSDK.UniMP) activity.uniApp).sentEvents;
    }

    private static String sentData(Object[] event) {
        // The payload is a fastjson object whose data field holds the text.
        return ((com.alibaba.fastjson.JSONObject) event[1]).getString("data");
    }

    @Test
    public void getCodeDataSavesTheServerAndUploadUrlsForThisAndLaterStarts() throws Exception {
        // Both addresses point at this server under paths other than /api and /upload, so the
        // saved values can be told apart.
        String address = server.url("/v2").toString();
        String upload = server.url("/files").toString();
        idle(10000);
        // Saving a new server address triggers a version check, which this reply answers as up to
        // date.
        server.enqueue(json(TestServer.UP_TO_DATE));

        sendEvent("getCodeData", "{\"serveraddress\":\"" + address + "\",\"uploadurl\":\"" + upload + "\"}", jsCallback);

        assertEquals(address, AppPrefs.instance.getBaseUrl());
        assertEquals(upload, UploadConfig.instance.getBaseUrl());
        // The check goes to the new address: /v2 followed by /upgrade/check.
        assertEquals("/v2/upgrade/check", server.takeRequest(5, TimeUnit.SECONDS).getRequestUrl().encodedPath());
        // UniMpLauncher keeps the event's JS callback for later replies.
        assertSame(jsCallback, UniMpLauncher.companion.getInstance().callback);

        // A new start reads the saved settings again.
        UrlBuilder.setEnvironment(app, UrlBuilder.Environment.PROD, "");
        // The address was cleared just above and the upload URL is overwritten here, so only
        // App.onCreate reading AppPrefs can bring both back.
        UploadConfig.instance.setBaseUrl("http://localhost:1/none");
        app.onCreate();
        assertEquals(upload, UploadConfig.instance.getBaseUrl());
        // build with null params appends the path directly to the restored address.
        assertEquals(address + "/upgrade/check", UrlBuilder.instance.build("/upgrade/check", null));
    }

    @Test
    public void getCodeDataWithoutItsKeysChangesNothing() {
        String before = AppPrefs.instance.getBaseUrl();

        // The missing keys throw during JSON parsing, before anything is saved.
        assertThrows(JSONException.class, () -> sendEvent("getCodeData", "{}", jsCallback));

        assertEquals(before, AppPrefs.instance.getBaseUrl());
        // The one request is the one made during start-up in setUp; the failed event adds none.
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void checkMPermissionRequestsTheMissingPermissionsOnly() {
        // The four permissions the request is expected to list, in this order.
        String[] permissions = {Manifest.permission.INTERNET, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.CHANGE_NETWORK_STATE};

        sendEvent("checkMPermission", null, jsCallback);

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request uses code 1. Once all four are granted, a second event requests nothing new,
        // so the last request is still the same object.
        assertEquals(1, request.requestCode);
        assertArrayEquals(permissions, request.requestedPermissions);
        shadowOf(app).grantPermissions(permissions);
        sendEvent("checkMPermission", null, jsCallback);
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void sseRequestIsPostedAndItsMessagesRelayedToTheMiniProgram() throws Exception {
        // Two SSE blocks: a message followed by a message_end.
        server.enqueue(new MockResponse().setHeader("Content-Type", "text/event-stream")
                .setBody("data: " + MESSAGE + "\n\ndata: \"{\\\"event\\\": \\\"message_end\\\"}\"\n\n"));

        sendEvent("sendSSERequest", SSE_REQUEST, jsCallback);

        // Three events reach the mini program: onOpen, one onReceive for the message, and onClose.
        // The message_end block produces no second onReceive.
        waitFor(() -> sent().size() == 3);
        RecordedRequest request = server.takeRequest();
        // The event's url field is appended to the /api base and sent as a POST.
        assertEquals("POST /api/chat HTTP/1.1", request.getRequestLine());
        assertEquals("text/event-stream", request.getHeader("Accept"));
        assertEquals("Bearer t", request.getHeader("Authorization"));
        JSONObject body = new JSONObject(request.getBody().readUtf8());
        // The body is the event's data with response_mode set to streaming.
        assertEquals("streaming", body.getString("response_mode"));
        assertEquals("你好", body.getString("query"));
        assertEquals("c1", body.getString("capabilityId"));
        assertEquals("onOpen", sent().get(0)[0]);
        assertEquals("onReceive", sent().get(1)[0]);
        assertEquals(MESSAGE, sentData(sent().get(1)));
        assertEquals("onClose", sent().get(2)[0]);
    }

    @Test
    public void aRefusedSseStreamReachesTheMiniProgramAsAnErrorText() throws Exception {
        // A 500 reaches the mini program as a single onError with a fixed text rather than the
        // status code.
        server.enqueue(new MockResponse().setResponseCode(500));

        sendEvent("sendSSERequest", SSE_REQUEST, jsCallback);

        waitFor(() -> sent().size() == 1);
        assertEquals("onError", sent().get(0)[0]);
        assertEquals("SSE连接失败", sentData(sent().get(0)));
    }

    @Test
    public void closeSseRequestEndsTheStream() throws Exception {
        // One message followed by 200 keep-alive comments, throttled to 64 bytes a second, keeps
        // the stream open until the close event.
        Buffer body = new Buffer().writeUtf8("data: " + MESSAGE + "\n\n");
        for (int i = 0; i < 200; i++) {
            body.writeUtf8(": keep-alive\n");
        }
        server.enqueue(new MockResponse().setHeader("Content-Type", "text/event-stream").setBody(body)
                .throttleBody(64, 1, TimeUnit.SECONDS));
        sendEvent("sendSSERequest", SSE_REQUEST, jsCallback);
        // Two events mean that onOpen and the message's onReceive have both arrived.
        waitFor(() -> sent().size() == 2);

        sendEvent("closeSSERequest", null, jsCallback);

        waitFor(() -> sent().size() == 3);
        // The test expects closing to reach the mini program as onError rather than onClose.
        assertEquals("onError", sent().get(2)[0]);
    }

    private TransparentActivity startTransparent(String event) {
        // The camera and album events both carry the image type in config. The host starts
        // TransparentActivity, which the test then builds from the captured intent.
        sendEvent(event, "{\"config\":{\"imagetype\":\"avatar\"}}", jsCallback);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(TransparentActivity.class, intent).setup().get();
    }

    private JSONObject takeUpload() throws Exception {
        RecordedRequest upload = server.takeRequest(5, TimeUnit.SECONDS);
        // Uploads go to UploadConfig's URL, which setUp pointed at /upload on this server.
        assertEquals("/upload", upload.getPath());
        return new JSONObject(upload.getBody().readUtf8());
    }

    @Test
    public void cameraPhotoIsUploadedAndItsUrlHandedToTheMiniProgram() throws Exception {
        // This reply answers the upload that follows the photo capture.
        server.enqueue(json("{\"file_url\":\"http://files/a.jpg\"}"));
        TransparentActivity camera = startTransparent("openCamera");
        // The latest dialog explains the camera permission, and its positive button leads to the
        // system permission request with code 100.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(100, shadowOf(camera).getLastRequestedPermission().requestCode);
        // Granting through the shadow does not call the activity back, so the test invokes
        // onRequestPermissionsResult itself.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);

        camera.onRequestPermissionsResult(100, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent capture = shadowOf(camera).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The capture target already exists in Pictures, and the test fills it with three bytes so
        // the upload has known content.
        File[] photos = app.getExternalFilesDir("Pictures").listFiles();
        Files.write(photos[0].toPath(), new byte[]{1, 2, 3});
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);

        JSONObject upload = takeUpload();
        // The upload JSON carries uploadtype base64, the image type from config, the NO_WRAP
        // base64 of the file, and the photo's own file name.
        assertEquals("base64", upload.getString("uploadtype"));
        assertEquals("avatar", upload.getString("imagetype"));
        assertEquals(Base64.encodeToString(new byte[]{1, 2, 3}, Base64.NO_WRAP), upload.getString("base64_content"));
        assertEquals(photos[0].getName(), upload.getString("filename"));
        waitFor(camera::isFinishing);
        // The JS callback receives the file_url from the server's reply.
        assertEquals("http://files/a.jpg", jsReplies.get(0));
    }

    /** Picks a file from the album; the server answers the upload with the reply given. */
    private TransparentActivity uploadFromAlbum(MockResponse reply) throws Exception {
        server.enqueue(reply);
        TransparentActivity album = startTransparent("openAlbum");
        Intent pick = shadowOf(album).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File image = new File(app.getCacheDir(), "picked.jpg");
        Files.write(image.toPath(), new byte[]{9, 8});
        // The pick result carries a file URI, and the activity reads that file's bytes for the
        // upload.
        shadowOf(album).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        return album;
    }

    @Test
    public void albumImageIsUploadedAndItsUrlHandedToTheMiniProgram() throws Exception {
        TransparentActivity album = uploadFromAlbum(json("{\"file_url\":\"http://files/b.jpg\"}"));

        assertEquals(Base64.encodeToString(new byte[]{9, 8}, Base64.NO_WRAP), takeUpload().getString("base64_content"));
        waitFor(album::isFinishing);
        assertEquals("http://files/b.jpg", jsReplies.get(0));
    }

    @Test
    public void uploadErrorAndUnreadableReplyEachToastAndClose() throws Exception {
        // A 500 toasts the server error and a non-JSON reply toasts a parse error. In both cases
        // the activity finishes and no reply reaches JS.
        TransparentActivity failed = uploadFromAlbum(new MockResponse().setResponseCode(500));
        waitFor(failed::isFinishing);
        assertEquals("上传失败: 服务器响应错误: 500", ShadowToast.getTextOfLatestToast());

        TransparentActivity unreadable = uploadFromAlbum(json("not json"));
        waitFor(unreadable::isFinishing);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("解析数据失败: "));
        assertTrue(jsReplies.isEmpty());
    }

    @Test
    public void aCancelledPickClosesWithoutAnUpload() {
        TransparentActivity album = startTransparent("openAlbum");
        Intent pick = shadowOf(album).getNextStartedActivityForResult().intent;

        shadowOf(album).receiveResult(pick, Activity.RESULT_CANCELED, null);

        assertTrue(album.isFinishing());
        // There is still only the start-up request, so a cancelled pick uploads nothing.
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void cameraPermissionRefusedInTheDialogOrBySystemCloses() {
        // The explainer's negative button closes the activity without a system permission request.
        TransparentActivity cancelled = startTransparent("openCamera");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertTrue(cancelled.isFinishing());

        TransparentActivity denied = startTransparent("openCamera");
        // A denial from the system shows a toast and closes the activity.
        denied.onRequestPermissionsResult(100, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("需要相机权限才能使用此功能", ShadowToast.getTextOfLatestToast());
        assertTrue(denied.isFinishing());
    }

    private OneKeyLoginActivity startOneKeyLogin() {
        sendEvent("getPhoneToken", null, jsCallback);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(OneKeyLoginActivity.class, intent).setup().get();
    }

    @Test
    public void getPhoneTokenHandsTheLoginTokenToTheMiniProgram() {
        ((App) app).initAliOneKeyLogin();

        // App.onCreate initialises one-key login only when the first-install flag equals "1", so
        // the test initialised it directly before this call.
        OneKeyLoginActivity login = startOneKeyLogin();
        idle(0);

        assertTrue(login.isFinishing());
        assertEquals(1, jsReplies.size());
        // Any non-empty token passes; its value is not checked.
        assertTrue(((String) jsReplies.get(0)).length() > 0);
    }

    @Test
    public void getPhoneTokenWithoutLoginInitialisedToastsAndCloses() {
        // Without initialisation the helper reports a failure, so the activity toasts and finishes
        // without replying to JS.
        OneKeyLoginActivity login = startOneKeyLogin();
        idle(0);

        assertTrue(login.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("一键登录失败: "));
        assertTrue(jsReplies.isEmpty());
    }
}
