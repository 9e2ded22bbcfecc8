/*
 * Keeps the context and JS callback given by attach, opens a fixed mini-program through
 * DCUniMPSDK, then passes the given data string to that callback. The one instance is reached
 * through companion.getInstance, which creates it lazily with double-checked locking. attach must
 * be called before openMiniProgram, since opening uses the stored context.
 */
package app.uniapp;

import android.content.Context;

import io.dcloud.feature.sdk.DCUniMPSDK;
import io.dcloud.feature.unimp.DCUniMPJSCallback;

public final class UniMpLauncher {
    public Context context;

    public DCUniMPJSCallback callback;

    public static UniMpLauncher instance;

    
    public static final class UniMpLauncherCompanion {
        public UniMpLauncherCompanion() {
        }

        public UniMpLauncher getInstance() {
            if (UniMpLauncher.instance == null) {
                // Locking only when the instance is null keeps later calls lock-free; the second
                // check stops two threads that both saw null from each creating an instance.
                synchronized (UniMpLauncher.class) {
                    if (UniMpLauncher.instance == null) {
                        UniMpLauncher.instance = new UniMpLauncher();
                    }
                }
            }
            return UniMpLauncher.instance;
        }
    }
    
    public static final UniMpLauncherCompanion companion = new UniMpLauncherCompanion();

    public void attach(Context context, DCUniMPJSCallback callback) {
        this.context = context;
        this.callback = callback;
    }
    
    public void openMiniProgram(String data) {
        try {
            // 获取 DCUniMPSDK 实例
            DCUniMPSDK.getInstance().openUniMP(context, "__UNI__0000000");
            if (callback != null) {
                // Runs right after openUniMP returns, passing the raw data string; it is skipped
                // when no callback was attached.
                callback.invoke(data);
            }
        } catch (Throwable t) {
            // Any throwable, checked ones included, is rethrown unchanged rather than wrapped.
            throw sneakyThrow(t);
        }
    }

    // 原样抛出受检异常，不做包装
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // The cast to T is erased, so a checked exception passes through without the calling
        // method having to declare it.
        throw (T) t;
    }
}
