/*
 * Listens for changes to the app's usage-stats app-op and relaunches the current foreground
 * activity when AppUtils.hasUsageStatsPermission reports false. The constructor caches the
 * AppOpsManager from the given context. startWatching must be called afterwards to register this
 * object, and only then does the system deliver onOpChanged. Below Lollipop, or with a null
 * context, both the registration and the relaunch are skipped.
 */
package com.meltario.freeway.android.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.d.a.a.FileLogger;
import com.d.a.a.LogTags;
import com.meltario.freeway.android.BaseFreewayApplicationLib;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class AppOpsWatcher implements AppOpsManager.OnOpChangedListener {
    private static final String TAG = LogTags.formatMessage(LogTags.LogModule.COMMON_UI, AppOpsWatcher.class.getSimpleName());

    private Context context;
    /**
     * Stays null when the constructor gets a null context, which startWatching checks before
     * registering.
     */
    private AppOpsManager appOpsManager = null;

    public AppOpsWatcher(Context c) {

        this.context = c;
        if (this.context != null)
            appOpsManager = (AppOpsManager) this.context.getSystemService(Context.APP_OPS_SERVICE);
    }

    @Override
    public void onOpChanged(String op, String packageName) {
        // isDestroyed needs API 17, which the Lollipop check already covers.
        // UsagePermissionDialog.isSupported is the permission check, so a relaunch happens only
        // while access is still missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && context != null && !UsagePermissionDialog.isSupported(context)) {
            Activity currActivity = BaseFreewayApplicationLib.currentActivity;
            if (currActivity != null) {
                boolean isActivityFinished = currActivity.isFinishing();
                boolean isActivityDestroyed = currActivity.isDestroyed();
                FileLogger.logInfo(TAG, "isActivityFinished: " + isActivityFinished + " , isActivityDestroyed: " + isActivityDestroyed);

                // An activity that is finishing or already destroyed is not used to start a new
                // one.
                if (!isActivityFinished && !isActivityDestroyed) {
                    Intent intent = new Intent(currActivity, currActivity.getClass());
                    // The target is the activity's own class, so if an instance of it is in the
                    // task, the activities above it are cleared and that instance comes forward
                    // instead of a second copy being stacked.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    currActivity.startActivity(intent);
                }
            }
        }
    }

    public void startWatching() {
        // Only changes to OPSTR_GET_USAGE_STATS for this app's own package reach onOpChanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && appOpsManager != null && context != null)
            appOpsManager.startWatchingMode(AppOpsManager.OPSTR_GET_USAGE_STATS, context.getPackageName(), this);
    }
}
