/*
 * After the device finishes booting, restarts the timer service when an auth token is stored and
 * the service is not already running.
 */
package com.meltario.smb.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.d.a.a.FileLogger;
import com.d.a.a.LogTags;
import com.d.core.util.Injector;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.PreferenceStore;
import com.meltario.smb.appsupport.FreewayUtils;
import com.meltario.smb.backgroundtask.FreewayManageTimerService;

public class BootCompletedIntentReceiver extends BroadcastReceiver {

    private static final String logTag = LogTags.formatMessage(LogTags.LogModule.COMMON_UI, "BootCompletedIntentReceiver");

    @Override
    public void onReceive(Context context, Intent intent)
    {
        PreferenceStore prefs = Injector.get(PreferenceStore.class);
        // Any other action is ignored; the preference store is fetched before this check in either
        // case.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
        {
            FileLogger.logError(logTag, "Boot Completed Intent Receiver");
            // With no stored token nothing is started, so the service only comes back at boot when
            // a token has been saved.
            if (!TextUtils.isEmpty(prefs.getString(PreferenceStore.PreferenceKey.APP_AUTH_TOKEN, true)) && !FreewayUtils.isTimerServiceRunning(context))
                AppUtils.startServiceCompat(context, FreewayManageTimerService.class);
        }
    }
}
