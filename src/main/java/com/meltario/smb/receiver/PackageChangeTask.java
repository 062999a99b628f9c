/*
 * Handles one package broadcast off the main thread for the app-update receiver, and does nothing
 * unless an auth token is stored. For an added package, it checks signing status, forces an
 * immediate catalog refresh and sets the service's installed flag when a campaign app matches. It
 * then logs the install and passes the package to the install dialog manager. A removed package
 * that is really gone is flagged and logged as deleted, and its reward is dropped whether or not
 * it was gone.
 */
package com.meltario.smb.receiver;

import android.content.Intent;
import android.text.TextUtils;

import com.d.a.a.FileLogger;
import com.d.core.util.Injector;
import com.meltario.freeway.android.AppInstallDialogManager;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.CatalogManager;
import com.meltario.freeway.android.PreferenceStore;
import com.meltario.freeway.android.RewardCompletionTracker;
import com.meltario.freeway.android.catalog.CatalogData;
import com.meltario.smb.appsupport.FreewayUtils;
import com.meltario.smb.backgroundtask.FreewayManageTimerService;

import java.util.HashMap;
import java.util.Map;

class PackageChangeTask implements Runnable
{
    final AppUpdateBroadcastReceiver receiver;
    final Intent intent;

    PackageChangeTask(AppUpdateBroadcastReceiver receiver, Intent intent)
    {
        this.receiver = receiver;
        this.intent = intent;
    }

    @Override
    public void run()
    {
        PreferenceStore prefs = Injector.get(PreferenceStore.class);
        String auth = prefs.getString(PreferenceStore.PreferenceKey.APP_AUTH_TOKEN, true);

        if (!TextUtils.isEmpty(auth))
        {
            // Action comparison ignores case; the receiver has already rejected intents with no
            // action or no data.
            if (intent.getAction().equalsIgnoreCase(Intent.ACTION_PACKAGE_ADDED))
            {
                FileLogger.logInfo(AppUpdateBroadcastReceiver.logTag, "" + intent.getData().getSchemeSpecificPart());

                receiver.updateInstallStatus(intent.getData().getSchemeSpecificPart(), false);

                // The campaign map is copied into a fresh map before iterating, so the loop reads
                // the entries present at copy time; a null source leaves the copy empty and the
                // loop is skipped.
                Map<Integer, CatalogData.AppInfo> map = new HashMap<Integer, CatalogData.AppInfo>();
                if (FreewayUtils.getCampaignMap() != null)
                    map.putAll(FreewayUtils.getCampaignMap());

                if (map != null && map.size() > 0)
                {
                    for (Map.Entry<Integer, CatalogData.AppInfo> entry : map.entrySet())
                    {
                        String packageName = entry.getValue().getPackageName();
                        if (!TextUtils.isEmpty(packageName) && packageName.trim().length() > 0)
                        {
                            // Every matching entry repeats the refresh and the flag set, because
                            // the loop does not stop at the first match.
                            if (packageName.equalsIgnoreCase(intent.getData().getSchemeSpecificPart()))
                            {
                                CatalogManager manager = Injector.get(CatalogManager.class);
                                manager.refreshNow();
                                FreewayManageTimerService.packageInstalled = true;
                            }
                        }
                    }
                }

                receiver.handleAppInstalled(intent.getData().getSchemeSpecificPart());
                AppInstallDialogManager.getInstance().onAppInstalled(intent.getData().getSchemeSpecificPart());
            }
            else if (intent.getAction().equalsIgnoreCase(Intent.ACTION_PACKAGE_REMOVED))
            {
                // The platform also sends the removed broadcast while a package is being replaced,
                // so a package that is still present is only logged and keeps its signing flag.
                if (!AppUtils.isPackageInstalled(receiver.context, intent.getData().getSchemeSpecificPart()))
                {
                    receiver.updateInstallStatus(intent.getData().getSchemeSpecificPart(), true);
                    receiver.handleAppRemoved(intent.getData().getSchemeSpecificPart());    
                }else
                    FileLogger.logInfo(AppUpdateBroadcastReceiver.logTag, intent.getData().getSchemeSpecificPart() + " already installed");
               

                RewardCompletionTracker tracker = Injector.get(RewardCompletionTracker.class);

                if(tracker != null)
                {
                    tracker.removeReward(intent.getData().getSchemeSpecificPart());
                }
            }
        }
    }
}
