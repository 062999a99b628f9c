/*
 * A click handler that enables the IS_NOTIFICATION_DIALOG_OK_SELECTED flag and then finishes the
 * transparent notification activity. It passes no app name on.
 */
package com.meltario.freeway.android.ui;

import android.view.View;

import com.meltario.freeway.android.AppUtils;

class NotificationOkClickListener implements View.OnClickListener {

    final TransparentNotificationActivity activity;

    NotificationOkClickListener(TransparentNotificationActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(View v){
        AppUtils.AppFlag.IS_NOTIFICATION_DIALOG_OK_SELECTED.setEnabled(true);
        activity.finish();
    }
}
