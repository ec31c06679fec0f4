package net.talveren.asdk.api.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the GREE SDK's sign-in (the sign-in service is not rebuilt). Signing in succeeds at once, as a
 * player who signs in on the SDK's login screen; the outcome reaches the listeners later on the main thread.
 * The access token and secret come from the settings gree.token and gree.token_secret.
 */
public class Authorizer {
    public interface AuthorizeListener {
        void onAuthorized();
        void onCancel();
        void onError();
    }

    public interface LogoutListener {
        void onLogout();
        void onCancel();
        void onError();
    }

    public interface UpdatedLocalUserListener {
        void onUpdateLocalUser();
    }

    private static volatile boolean sAuthorized = false;

    public static boolean isAuthorized() {
        return sAuthorized;
    }

    public static String getOAuthAccessToken() {
        return sAuthorized ? System.getProperty("gree.token", "local-access-token") : null;
    }

    public static String getOAuthAccessTokenSecret() {
        return sAuthorized ? System.getProperty("gree.token_secret", "local-access-secret") : null;
    }

    public static void authorize(Activity activity, final AuthorizeListener listener,
            final UpdatedLocalUserListener userListener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                sAuthorized = true;
                if (userListener != null) {
                    userListener.onUpdateLocalUser();
                }
                listener.onAuthorized();
            }
        });
    }

    /**
     * Signs out, then shows the login screen again, which signs in through authorizeListener.
     * Without an authorizeListener the player stays signed out.
     */
    public static void logout(Activity activity, LogoutListener logoutListener,
            AuthorizeListener authorizeListener, UpdatedLocalUserListener userListener) {
        sAuthorized = false;
        if (logoutListener != null) {
            logoutListener.onLogout();
        }
        if (authorizeListener != null) {
            authorize(activity, authorizeListener, userListener);
        }
    }
}
