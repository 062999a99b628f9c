/*
 * On click, sets the notification-OK flag and finishes the notify activity. It then gives the
 * injected RunningProcessTimer the "appName" extra from the activity's launching intent as its top
 * package name.
 */
package com.meltario.freeway.android.ui;

import android.view.View;

import com.d.core.util.Injector;
import com.meltario.freeway.android.AppUtils;
import com.meltario.smb.backgroundtask.RunningProcessTimer;

class NotificationActionClickListener implements View.OnClickListener {

    final TransparentNotifyActivity activity;

    NotificationActionClickListener(TransparentNotifyActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(View v){
        AppUtils.AppFlag.IS_NOTIFICATION_DIALOG_OK_SELECTED.setEnabled(true);
        activity.finish();
        RunningProcessTimer runningProcessTimer = Injector.get(RunningProcessTimer.class);
        // finish() only schedules the activity to close, so its intent and extras can still be
        // read afterwards.
        runningProcessTimer.setTopPackageName(activity.getIntent().getExtras().getString("appName"));
    }
}
