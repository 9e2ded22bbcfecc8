/*
 * Drives the HttpClient singleton against a local MockWebServer. setUp starts a fresh server for
 * each test and hands it to TestServer.pointAppAt. The shared callback and SSE listener append one
 * string per call to results, a copy-on-write list, so callbacks on other threads can append while
 * the test reads it, and each test polls with waitFor before asserting. The cases cover query
 * encoding, failure logging to the day's network log, JSON upload bodies, download progress and
 * errors, and SSE event assembly and cancellation.
 */
package app.http;

import static com.renterio.inroadai.TestServer.read;
import static com.renterio.inroadai.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import com.renterio.inroadai.TestServer;

/** Job 10: HttpClient against a MockWebServer on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final HttpClient client = HttpClient.companion.getInstance();
    private final List<String> results = new CopyOnWriteArrayList<>();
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
     * Prefixes each outcome with ok or failed, so one list records both the order and the kind of
     * each result.
     */
    private final HttpClient.ResultCallback<String> callback = new HttpClient.ResultCallback<String>() {
        @Override
        public void onSuccess(String body) {
            results.add("ok " + body);
        }

        @Override
        public void onFailure(String message) {
            results.add("failed " + message);
        }
    };

    /**
     * Records the four SSE callbacks in the order they arrive; onEvent keeps only the data and
     * drops the event type.
     */
    private final HttpClient.SseListener sseListener = new HttpClient.SseListener() {
        @Override
        public void onOpen() {
            results.add("open");
        }

        @Override
        public void onError(String message) {
            results.add("error " + message);
        }

        @Override
        public void onEvent(String type, String data) {
            results.add("event " + data);
        }

        @Override
        public void onClosed() {
            results.add("closed");
        }
    };

    @Test
    public void getRequestSendsTheParamsAsTheQueryAndHandsOnTheBodyText() throws Exception {
        server.enqueue(new MockResponse().setBody("pong"));
        // A LinkedHashMap keeps insertion order. Both values need encoding: one holds a space and
        // an ampersand, the other non-ASCII text.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("q", "a b&c");
        params.put("lang", "中文");

        client.getRequest("/ping", params, callback);

        RecordedRequest request = server.takeRequest();
        // Expects the base address's /api prefix in front of the path that was passed in.
        assertEquals("/api/ping", request.getRequestUrl().encodedPath());
        // queryParameter decodes the value, so getting back the raw strings shows that each one
        // was encoded correctly.
        assertEquals("a b&c", request.getRequestUrl().queryParameter("q"));
        assertEquals("中文", request.getRequestUrl().queryParameter("lang"));
        // The callback runs asynchronously, so the test polls instead of reading results at once.
        waitFor(() -> results.size() == 1);
        assertEquals("ok pong", results.get(0));
        // Expects a log under the Network tag that reports the status code, captured through
        // Robolectric's ShadowLog.
        assertTrue(ShadowLog.getLogsForTag("Network").stream().anyMatch(log -> log.msg.contains("Status: 200")));
    }

    @Test
    public void aRefusedRequestReachesOnFailureAndTheDaysNetworkLog() throws Exception {
        // With the server shut down the port refuses connections, so the request fails before any
        // response arrives.
        server.shutdown();

        client.getRequest("/ping", Collections.emptyMap(), callback);

        waitFor(() -> results.size() == 1);
        assertTrue(results.get(0).startsWith("failed "));
        // The file name is today's date in the default locale as yyyy-MM-dd, under logs/network in
        // the app's external files directory.
        File log = new File(context.getExternalFilesDir(null), "logs/network/network_"
                + new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date()) + ".log");
        // The log is also written asynchronously, so the test polls for both the file and its
        // content.
        waitFor(() -> log.exists() && read(log).contains("请求失败: "));
    }

    @Test
    public void uploadPostsTheImageFieldsWithTheApiKeyToTheUploadUrl() throws Exception {
        // Uploads go to UploadConfig's URL rather than the API base, so that URL is pointed at
        // /upload on this server.
        UploadConfig.instance.setBaseUrl(server.url("/upload").toString());
        server.enqueue(new MockResponse().setBody("{}"));

        client.uploadBase64Image("avatar", "AQID", "a.jpg", callback);

        RecordedRequest request = server.takeRequest();
        assertEquals("POST /upload HTTP/1.1", request.getRequestLine());
        // The body is JSON, with the api key, the base64 content and the file name as separate
        // fields.
        org.json.JSONObject body = new org.json.JSONObject(request.getBody().readUtf8());
        assertEquals("YOUR_UPLOAD_API_KEY", body.getString("api_key"));
        assertEquals("AQID", body.getString("base64_content"));
        assertEquals("a.jpg", body.getString("filename"));
    }

    @Test
    public void downloadReportsRisingProgressAndABrokenStreamOrAMissingFolderAsAnError() throws Exception {
        List<Integer> progress = new CopyOnWriteArrayList<>();
        HttpClient.DownloadListener listener = new HttpClient.DownloadListener() {
            @Override
            public void onError(String message) {
                results.add("error " + message);
            }

            @Override
            public void onProgress(int percent) {
                progress.add(percent);
            }

            @Override
            public void onComplete(File file) {
                results.add("complete " + file.length());
            }
        };
        // 20000 bytes are read in more than one chunk, so progress is reported several times
        // before reaching 100.
        server.enqueue(new MockResponse().setBody(new okio.Buffer().write(new byte[20000])));
        // The second response drops the connection partway through the body, which tests a broken
        // stream.
        server.enqueue(new MockResponse().setBody(new okio.Buffer().write(new byte[20000]))
                .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));

        // The downloads run one after another, and each waits for its result before the next
        // starts, so results[0..2] match the three cases in order.
        client.downloadFile(server.url("/f").toString(), new File(context.getCacheDir(), "f"), listener);
        waitFor(() -> results.size() == 1);
        client.downloadFile(server.url("/f").toString(), new File(context.getCacheDir(), "g"), listener);
        waitFor(() -> results.size() == 2);
        // The third download gets a body, but its target folder does not exist, so writing fails
        // with the same error prefix as a broken stream.
        server.enqueue(new MockResponse().setBody("x"));
        client.downloadFile(server.url("/f").toString(), new File(context.getCacheDir(), "missing/h"), listener);
        waitFor(() -> results.size() == 3);

        assertEquals("complete 20000", results.get(0));
        // indexOf(100) > 0 means 100 was reached and was not the first report; together with a
        // first report below 100, this shows that progress rose.
        assertTrue(progress.indexOf(100) > 0 && progress.get(0) < 100);
        assertTrue(results.get(1), results.get(1).startsWith("error 下载过程中出错: "));
        assertTrue(results.get(2), results.get(2).startsWith("error 下载过程中出错: "));
    }

    @Test
    public void startSseJoinsDataLinesIntoAnEventOnEachBlankLine() throws Exception {
        // Traced: "data: a" and "data:b " join into the event "ab", so values are trimmed and
        // concatenated. In the second block the id line is ignored and "c" becomes an event. The
        // final "data: lost" has no blank line after it, so it never becomes an event.
        server.enqueue(new MockResponse().setBody("data: a\ndata:b \n\nid: 2\ndata: c\n\ndata: lost"));

        // The fourth map becomes the JSON request body, as the last assertion checks.
        client.startSse("/stream", Collections.emptyMap(), Collections.singletonMap("Authorization", "t"),
                Collections.singletonMap("q", "x"), sseListener);

        waitFor(() -> results.contains("closed"));
        // The exact order expected: open first, one event per blank line, then closed after the
        // body ends.
        assertEquals(List.of("open", "event ab", "event c", "closed"), results);
        RecordedRequest request = server.takeRequest();
        assertEquals("text/event-stream", request.getHeader("Accept"));
        assertEquals("{\"q\":\"x\"}", request.getBody().readUtf8());
    }

    @Test
    public void startSseReportsAnHttpErrorAndCancelSseStopsAStream() throws Exception {
        // A non-2xx status is reported through onError with the status code appended.
        server.enqueue(new MockResponse().setResponseCode(503));
        client.startSse("/stream", Collections.emptyMap(), Collections.emptyMap(), null, sseListener);
        waitFor(() -> results.size() == 1);
        assertEquals("error 服务器响应错误: 503", results.get(0));

        // One event followed by 200 comment lines, throttled to 16 bytes a second, keeps the
        // stream open long enough to cancel it partway through.
        server.enqueue(new MockResponse().setBody("data: a\n\n" + ": pad\n".repeat(200)).throttleBody(16, 1, TimeUnit.SECONDS));
        Call call = client.startSse("/stream", Collections.emptyMap(), Collections.emptyMap(), null, sseListener);
        waitFor(() -> results.contains("open"));
        // cancelSse takes the Call that startSse returned, and cancelling still ends with
        // onClosed.
        client.cancelSse(call);
        waitFor(() -> results.contains("closed"));
        assertTrue(call.isCanceled());
    }
}
