/* Stand-in for the session-recording SDK (defunct, not on Maven Central): it records nothing. */
package com.appsee;

import java.util.Map;

public final class Appsee {
    private static boolean optOut = false;

    private Appsee() {
    }

    public static void start(String apiKey) {
    }

    public static void setUserId(String userId) {
    }

    public static boolean getOptOutStatus() {
        return optOut;
    }

    public static void setOptOutStatus(boolean status) {
        optOut = status;
    }

    public static void forceNewSession() {
    }

    public static void finishSession(boolean verifyBackground, boolean upload) {
    }

    public static void addEvent(String name, Map<String, Object> properties) {
    }
}
