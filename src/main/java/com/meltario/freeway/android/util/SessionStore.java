package com.meltario.freeway.android.util;

/**
 * Login state kept in static fields: shared across the process, never persisted, and lost when the
 * process ends.
 */
public class SessionStore {
    private static boolean loggedIn;
    private static String userId = "";
    private static String userToken = "";
    public static boolean isLoggedIn() {
        return loggedIn;
    }
    public static void setLoggedIn(boolean loggedIn) {
        SessionStore.loggedIn = loggedIn;
    }
    public static String getUserId() {
        return userId;
    }
    public static void setUserId(String userId) {
        SessionStore.userId = userId;
    }
    public static String getUserToken() {
        return userToken;
    }
    public static void setUserToken(String userToken) {
        SessionStore.userToken = userToken;
    }
}
