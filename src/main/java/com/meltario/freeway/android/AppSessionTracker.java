package com.meltario.freeway.android;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

/**
 * The ongoing notification shown while a sponsored app (or this app) or a reward app is in the
 * foreground.
 */
public class AppSessionTracker {

    private static final int NOTIFICATION_ID = 123457;
    private final Context context;
    private String currentPackage;
    private SessionType currentType;

    public AppSessionTracker(Context context) {
        this.context = context;
    }

    public void startSession(String packageName, SessionType type) {
        if (packageName == null || (packageName.equals(currentPackage) && type == currentType)) {
            return;
        }
        currentPackage = packageName;
        currentType = type;
        String title = AppUtils.getAppName(context, packageName);
        String text = context.getString(type == SessionType.REWARD ? R.string.reward_info_text : R.string.sponsored);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, AppSettings.notificationPrefix)
                .setSmallIcon(AppUtils.getAppIconResId())
                .setContentTitle(title)
                .setContentText(text)
                .setOngoing(true)
                .setAutoCancel(false);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.notify(NOTIFICATION_ID, builder.build());
        }
    }

    public void endSession() {
        if (currentPackage == null) {
            return;
        }
        currentPackage = null;
        currentType = null;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(NOTIFICATION_ID);
        }
    }

    public enum SessionType {
        FREEWAY, REWARD
    }
}
