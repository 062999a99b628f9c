/*
 * Builds and immediately posts a system notification, then returns it to the caller.
 * showNotification draws a new id from a shared atomic counter and passes it to buildNotification.
 * That method attaches an optional activity intent, a title, a text and an icon, sets the ongoing
 * flag from silent, and posts under that id.
 */
package com.meltario.freeway.android.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.meltario.freeway.android.AppSettings;

import java.util.concurrent.atomic.AtomicInteger;

public class NotificationHelper {

    /**
     * incrementAndGet returns the new value, so the first id is 556. Distinct ids, even across
     * threads, keep one notification from replacing another.
     */
    private static final AtomicInteger idCounter = new AtomicInteger(555);

    public static Notification showNotification(Context context, int iconSmallId,
                                                String contentTitle, String contentText, String action, boolean silent){
        int notifierId = idCounter.incrementAndGet();
        Notification notification = buildNotification(context, iconSmallId, contentTitle, contentText, notifierId, action, silent);
        return  notification;
    }

    private static Notification buildNotification(Context context, int iconSmallId,
                                                 String contentTitle, String contentText, int notifierId, String action, boolean silent){
        Notification notification = null;
        PendingIntent pendingIntent = null;
        if(action != null){
            Intent intent = new Intent();
            intent.setAction(action);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 0 with FLAG_UPDATE_CURRENT makes calls with the same action share and
            // update one PendingIntent.
            pendingIntent =  PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, AppSettings.notificationPrefix);
        if(!TextUtils.isEmpty(contentTitle)){
            notificationBuilder.setContentTitle(contentTitle);
        }
        if(!TextUtils.isEmpty(contentText)){
            notificationBuilder.setContentText(contentText);
        }
        // -1 means no small icon is set.
        if(iconSmallId != -1) notificationBuilder.setSmallIcon(iconSmallId);

        if(pendingIntent != null) notificationBuilder.setContentIntent(pendingIntent);
        // A non-silent notification is ongoing, so the user cannot swipe it away.
        boolean isOnGoing = !silent;
        notificationBuilder.setOngoing(isOnGoing);
        notification = notificationBuilder.build();
        if(notification != null){
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(notifierId, notification);
        }
        return notification;
    }

}
