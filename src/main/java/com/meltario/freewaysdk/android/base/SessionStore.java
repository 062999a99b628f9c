package com.meltario.freewaysdk.android.base;

/**
 * Holds the session key (the user's phone) sent with the token and network requests.
 */
public class SessionStore {

    private static volatile String sessionKey;

    public static void saveSession(String key) {
        sessionKey = key;
    }

    public static String getSessionKey() {
        return sessionKey;
    }

    public static void clear() {
        sessionKey = null;
    }
}
