package com.appsflyer;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

/**
 * Stand-in for the AppsFlyer attribution SDK entry point (called under its obfuscated name):
 * session reporting and in-app events. The attribution service can't be had here, so nothing is
 * sent.
 */
public class f {
    private static final f instance = new f();

    public static f c() {
        return instance;
    }

    /** Reports the app session started by the activity. */
    public void a(Activity activity) {
    }

    /** Records an in-app event with its values. */
    public void a(Context context, String eventName, Map<String, Object> eventValues) {
    }
}
