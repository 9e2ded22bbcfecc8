/*
 * Stand-in for the one-key phone login service (a sign-in service, not rebuilt here). Once
 * initialised with an auth secret it answers a token request with a fresh token; before that it
 * answers with an error. One helper a running application.
 */
package onekeylogin;

import android.content.Context;

import java.util.UUID;

public final class OneKeyLoginHelper {
    private static OneKeyLoginHelper instance;

    private final Context context;
    private String authSecret;

    public interface TokenListener {
        void onTokenSuccess(String token);

        void onTokenFailed(String reason);
    }

    private OneKeyLoginHelper(Context context) {
        this.context = context;
    }

    public static synchronized OneKeyLoginHelper getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new OneKeyLoginHelper(application);
        }
        return instance;
    }

    public void init(String authSecret) {
        this.authSecret = authSecret;
    }

    public void getLoginToken(TokenListener listener) {
        if (authSecret == null || authSecret.isEmpty()) {
            listener.onTokenFailed("一键登录未初始化");
        } else {
            listener.onTokenSuccess(UUID.randomUUID().toString());
        }
    }
}
