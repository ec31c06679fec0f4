package net.talveren.asdk.api;

import net.talveren.asdk.api.auth.Authorizer;

/**
 * Stand-in for the GREE SDK's platform entry point (the sign-in service is not rebuilt).
 * The local user's id comes from the setting gree.user_id while signed in.
 */
public class GreePlatform {
    public static String getLocalUserId() {
        return Authorizer.isAuthorized() ? System.getProperty("gree.user_id", "1000001") : null;
    }
}
