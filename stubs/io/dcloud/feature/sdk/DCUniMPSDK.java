/*
 * Stand-in for the uni-app mini-program SDK's entry point. The real SDK is an engine that runs
 * the mini-program; this plain stand-in only keeps the state the app's code reads: whether it was
 * initialised, the mini-program opened last (see UniMP), the callbacks the app registers (a test
 * plays the mini-program side by calling them), and the wgt packages released to the run path.
 */
package io.dcloud.feature.sdk;

import android.content.Context;

import io.dcloud.feature.sdk.Interface.ICallBack;
import io.dcloud.feature.sdk.Interface.IOnUniMPEventCallBack;
import io.dcloud.feature.sdk.Interface.IUniMP;
import io.dcloud.feature.sdk.Interface.IUniMPOnCloseCallBack;
import io.dcloud.feature.unimp.config.UniMPReleaseConfiguration;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class DCUniMPSDK {
    private static final DCUniMPSDK instance = new DCUniMPSDK();

    private Context context;
    private UniMP current;

    /** The app's callbacks, for the mini-program side to call. */
    public IOnUniMPEventCallBack eventCallBack;
    public IUniMPOnCloseCallBack closeCallBack;

    public static DCUniMPSDK getInstance() {
        return instance;
    }

    /** Starts the engine for this run of the app: no mini-program is open yet. */
    public void initialize(Context context) {
        this.context = context.getApplicationContext();
        current = null;
    }

    public boolean isInitialize() {
        return context != null;
    }

    public void setOnUniMPEventCallBack(IOnUniMPEventCallBack callBack) {
        eventCallBack = callBack;
    }

    public void setUniMPOnCloseCallBack(IUniMPOnCloseCallBack callBack) {
        closeCallBack = callBack;
    }

    /** Opens the mini-program, or gives the running one when it is already open. */
    public IUniMP openUniMP(Context context, String appid) {
        if (current == null || !current.isRuning() || !current.appid.equals(appid)) {
            current = new UniMP(appid);
        }
        return current;
    }

    /** Copies a readable wgt (a zip) to the appid's run path: code 1, else another code and a message. */
    public void releaseWgtToRunPath(String appid, UniMPReleaseConfiguration configuration, ICallBack callBack) {
        File runPath = runPath(appid);
        try (ZipFile ignored = new ZipFile(configuration.wgtPath)) {
            runPath.getParentFile().mkdirs();
            Files.copy(new File(configuration.wgtPath).toPath(), runPath.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | RuntimeException e) {
            callBack.onCallBack(-1, "wgt不可用: " + e.getMessage());
            return;
        }
        callBack.onCallBack(1, null);
    }

    /** The "version" object of the released wgt's manifest.json; null before any release. */
    public JSONObject getAppVersionInfo(String appid) {
        File runPath = runPath(appid);
        if (!runPath.exists()) {
            return null;
        }
        try (ZipFile wgt = new ZipFile(runPath)) {
            ZipEntry manifest = wgt.getEntry("manifest.json");
            if (manifest == null) {
                return null;
            }
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try (InputStream in = wgt.getInputStream(manifest)) {
                in.transferTo(text);
            }
            return new JSONObject(text.toString(StandardCharsets.UTF_8.name())).optJSONObject("version");
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    private File runPath(String appid) {
        return new File(context.getFilesDir(), "unimp/" + appid + ".wgt");
    }

    /** An opened mini-program: runs until closeUniMP() and keeps what the app sent to it. */
    public static final class UniMP implements IUniMP {
        public final String appid;
        /** Each event the app sent, in order: {event name, data}. */
        public final List<Object[]> sentEvents = new CopyOnWriteArrayList<>();
        private volatile boolean running = true;

        UniMP(String appid) {
            this.appid = appid;
        }

        @Override
        public boolean isRuning() {
            return running;
        }

        @Override
        public boolean closeUniMP() {
            boolean wasRunning = running;
            running = false;
            return wasRunning;
        }

        @Override
        public boolean sendUniMPEvent(String event, Object data) {
            if (!running) {
                return false;
            }
            sentEvents.add(new Object[]{event, data});
            return true;
        }
    }
}
