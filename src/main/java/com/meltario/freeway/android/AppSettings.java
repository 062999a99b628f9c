/*
 * Holds process-wide mutable settings as public static fields that any class reads and writes
 * directly, with no locking or checks; the two notification prefixes are built from basePrefix
 * once, when the class is first loaded.
 */
package com.meltario.freeway.android;

import java.util.ArrayList;
import java.util.List;

/**
 * Global settings shared across the app.
 */
public class AppSettings {

    public static boolean enabled = false;

    /**
     * Base prefix, chosen by the environment mode.
     */
    public final static String basePrefix = EnvironmentMode.isNotProduction()
            ? AppUtils.xorDecodeHex("") :
            AppUtils.xorDecodeHex("");


    public static String lastMessage = "";

    public static boolean showNotifications = true;

    public static boolean playSound = true;

    public static int notificationCount = 0;

    public static int notificationIconId = 0;

    public static int notificationColor = 0;

    public static int pendingCount = 0;

    /**
     * 3000 ms is three seconds.
     */
    public static long displayDurationMs = 3000L;

    /**
     * 1000 ms is one second.
     */
    public static int animationDurationMs = 1000;

    public static int retryCount = 0;

    public static boolean debugMode = false;

    /**
     * Built from basePrefix, which is declared above, so it is already set when this concatenation
     * runs.
     */
    public final static String notificationPrefix = basePrefix + ".notifications";

    public final static String headsUpNotificationPrefix = basePrefix + "headsup.notifications";

    public static boolean headsUpEnabled = false;

    public static String pendingMessage = null;

    /**
     * Shared list that callers change in place.
     */
    public static List<Object> pendingNotifications = new ArrayList<Object>();

    /**
     * All notification threshold values.
     */
    public static NotificationThreshold[] notificationTypes = NotificationThreshold.values();

}
