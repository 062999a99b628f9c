/*
 * Posts a system notification for one catalog content item. showNotification calls
 * buildNotification, which wraps an intent carrying the campaign id, source and reward flag in a
 * PendingIntent and builds a big-text notification with createBuilder and applyNotificationStyle.
 * postNotification then hands the result to NotificationManager under an id made from the offer
 * type and the content id. Every system call uses the Context given to the constructor, and start3
 * does nothing.
 */
package com.meltario.freeway.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;

import com.d.core.util.Injector;
import com.d.a.a.FileLogger;
import com.d.a.a.LogTags;
import com.meltario.freeway.android.catalog.CatalogData;
import com.meltario.freeway.android.ui.BaseActivity;

public class MeltarioNotificationHandler implements Injector.Component {
    private static final String LOG_TAG = LogTags.formatMessage(LogTags.LogModule.SPON_LIB, "MeltarioNotificationHandler");
    private Context context;
    private NotificationManager notificationManager;
    /**
     * Fallback digits appended to the notification id when the content is a bonus or has no
     * positive id.
     */
    private final int notificationId = 864210;

    public MeltarioNotificationHandler(Context context) {
        this.context = context;
    }

    @Override
    public void start3() {
    }

    @SuppressWarnings("deprecation")
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public void showNotification(CatalogData.Content content, int offerType, String title, String description, NotificationStyle style) {
        Notification notification = buildNotification(context, "com.meltario.sponsered.open.launcher.activity_freeway_2.0.roamfree", title, description, String.valueOf(content.getId()), true, AppUtils.getAppIconResId(), style);
        // The id is the offer type's digits followed by the content id, or by notificationId when
        // the content is a bonus or its id is not positive; for example offer type 3 and id 57
        // give "357", while a bonus item gives "3864210". Posting again with the same id replaces
        // the shown notification.
        String id = offerType + "" + (content != null && !content.isBonus() && content.getId() > 0 ? content.getId() : notificationId);
        FileLogger.logInfo(LOG_TAG, "Showing notifications: " + id);
        postNotification(notification, Integer.valueOf(id));
    }

    public Notification buildNotification(Context context, String intentAction, String title, String description,
                                          String campaignId, boolean isFW, int appIconId, NotificationStyle style) {
        Intent intentOpen = new Intent();
        intentOpen.setAction(intentAction);
        // campaignId must be a decimal integer string, since Integer.valueOf throws
        // NumberFormatException otherwise; the same parsed number later becomes the PendingIntent
        // request code.
        intentOpen.putExtra("campaignId", Integer.valueOf(campaignId));
        intentOpen.putExtra("from", AppUtils.OfferCategory.NOTIFICATION.toString());
        // isReward is the inverse of isFW, so showNotification, which passes true, marks the
        // intent as not a reward.
        intentOpen.putExtra("isReward", !isFW);
        Intent targetIntent = intentOpen;
        PendingIntent actionPendingIntent;

        // When an activity is on screen, the parent chain declared for its class is placed under
        // the target intent in the back stack; with none, the stack holds just the target intent.
        BaseActivity currentActivity = BaseFreewayApplication.currentActivity;
        if (currentActivity == null) {
            actionPendingIntent = createPendingIntent(context, Integer.valueOf(campaignId), null, targetIntent);
        } else {
            actionPendingIntent = createPendingIntent(context, Integer.valueOf(campaignId), currentActivity.getClass(), targetIntent);
        }
        //create notification
        NotificationCompat.Builder builder = createBuilder(context, actionPendingIntent, title, description, appIconId, style);
        return builder != null ? builder.build() : null;
    }


    private PendingIntent createPendingIntent(Context context, int campaignId, Class<?> cls, Intent intent) {
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        if (cls != null) {
            stackBuilder.addParentStack(cls);
        }
        stackBuilder.addNextIntent(intent);
        // Using the campaign id as request code keeps pending intents of different campaigns
        // apart, while FLAG_UPDATE_CURRENT makes a repeat for the same campaign replace the extras
        // of the existing one.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(campaignId, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    private NotificationCompat.Builder createBuilder(Context context, PendingIntent actionPendingIntent, String title, String description, int smallIconId, NotificationStyle style) {
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(title);
        bigTextStyle.bigText(description);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, AppSettings.headsUpNotificationPrefix);
        builder.setSmallIcon(smallIconId)
                .setContentIntent(actionPendingIntent)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(description)
                .setStyle(bigTextStyle);
        applyNotificationStyle(builder, style);
        return builder;
    }


    /**
     * Only HEADS_UP_NOTIFICATION changes the builder, raising priority to max and turning on
     * default sound, vibration and lights; TRAY_NOTIFICATION keeps the builder's defaults. A null
     * style throws NullPointerException at the switch.
     */
    private void applyNotificationStyle(NotificationCompat.Builder builder, NotificationStyle style) {
        switch (style) {
            case HEADS_UP_NOTIFICATION:
                builder.setPriority(NotificationCompat.PRIORITY_MAX)
                        .setDefaults(Notification.DEFAULT_ALL);
                break;
        }
    }


    @SuppressWarnings("deprecation")
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    protected void postNotification(Notification notification, int notificationId) {
        // The manager is looked up again on every post and kept in the field.
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, notification);
    }


    public enum NotificationStyle {
        HEADS_UP_NOTIFICATION,
        TRAY_NOTIFICATION
    }

}
