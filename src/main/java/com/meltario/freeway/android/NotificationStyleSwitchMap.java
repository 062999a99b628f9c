/*
 * Maps NotificationStyle ordinals to case numbers: HEADS_UP_NOTIFICATION gets 1 and
 * TRAY_NOTIFICATION stays 0, and a NoSuchFieldError for the named constant is caught, leaving its
 * slot at 0.
 */
package com.meltario.freeway.android;

class NotificationStyleSwitchMap {

    static final int[] $SwitchMap$com$meltario$freeway$android$MeltarioNotificationHandler$NotificationStyle = new int[MeltarioNotificationHandler.NotificationStyle.values().length];

    static {
        try {
            $SwitchMap$com$meltario$freeway$android$MeltarioNotificationHandler$NotificationStyle[MeltarioNotificationHandler.NotificationStyle.HEADS_UP_NOTIFICATION.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
    }
}
