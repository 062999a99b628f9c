package com.clevertap.android.sdk;

import android.content.Context;

import org.json.JSONObject;

import java.util.Map;

/**
 * Stand-in for the CleverTap analytics SDK entry point (called under its obfuscated name): the
 * account setup, the profile push and the event push. The analytics service can't be had here, so
 * the pushes go nowhere.
 */
public class e {
    private static e instance;

    public final Profile h_3 = new Profile();
    public final Events f = new Events();

    /** Sets the account id and token used by the next instance. */
    public static void a(String accountId, String accountToken) {
    }

    /** The shared instance for the app. */
    public static synchronized e d(Context context) throws a.b_2, a.c_2 {
        if (instance == null) {
            instance = new e();
        }
        return instance;
    }

    public static class Profile {
        public void a(Map<String, Object> profile) {
        }

        public void a(JSONObject profile) {
        }
    }

    public static class Events {
        public void a(String eventName, Map<String, Object> eventActions) {
        }
    }
}
