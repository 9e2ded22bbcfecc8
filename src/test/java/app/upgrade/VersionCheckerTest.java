/*
 * Covers how VersionChecker parses the upgrade reply and which callback it chooses.
 * parseVersionInfo reads the upgradeApp flag at the top level and the versions and URLs inside
 * data, and treats a reply it cannot parse as up to date. checkVersion, run here against a local
 * server, should call exactly one UpdateCallback method and prefer an app update.
 */
package app.upgrade;

import static com.renterio.inroadai.TestServer.json;
import static com.renterio.inroadai.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renterio.inroadai.TestServer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the version check rests on. */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckerTest {
    private final VersionChecker checker = new VersionChecker(RuntimeEnvironment.getApplication());

    @Test
    public void parseReadsTheFlagsAtTheTopLevelAndVersionsAndUrlsInData() {
        VersionChecker.VersionCheckResult result = checker.parseVersionInfo("{\"upgradeApp\":true,\"data\":{"
                + "\"upgradeUniapp\":true,\"appUpgradeVersion\":\"2.0\",\"appUpgradeUrl\":\"u\","
                + "\"appLastUpgradeVersion\":\"说明\",\"uniappUpgradeVersion\":\"1.1\",\"uniappUpgradeUrl\":\"w\"}}");

        // upgradeUniapp appears only inside data, so the second field stays false because the
        // flags are read only at the top level. appLastUpgradeVersion becomes the update
        // description.
        assertEquals(new VersionChecker.VersionCheckResult(true, false, "2.0", "u", "说明", "1.1", "w"), result);
    }

    @Test
    public void aMalformedReplyCountsAsUpToDate() {
        // Non-JSON input yields the same result as the no-argument constructor.
        assertEquals(new VersionChecker.VersionCheckResult(), checker.parseVersionInfo("<html>"));
    }

    @Test
    public void anAppUpdateWinsOverAMiniProgramUpdate() throws Exception {
        MockWebServer server = TestServer.start();
        TestServer.pointAppAt(server);
        // Both flags are true, yet only the app callback should run.
        server.enqueue(json("{\"upgradeApp\":true,\"upgradeUniapp\":true,\"data\":{\"appUpgradeVersion\":\"2.0\"}}"));
        List<String> calls = new CopyOnWriteArrayList<>();

        checker.checkVersion(new VersionChecker.UpdateCallback() {
            @Override
            public void onAppUpdate(String downloadUrl, String version, String updateDesc) {
                calls.add("app " + version);
            }

            @Override
            public void onUniAppUpdate(String downloadUrl, String version) {
                calls.add("uniapp");
            }

            @Override
            public void onUpToDate() {
                calls.add("latest");
            }

            @Override
            public void onError(String error) {
                calls.add("error");
            }
        });

        waitFor(() -> !calls.isEmpty());
        // The extra 100 ms gives any second callback time to arrive, so the single-entry check
        // below would catch it.
        Thread.sleep(100);
        assertEquals(List.of("app 2.0"), calls);
        server.shutdown();
    }
}
