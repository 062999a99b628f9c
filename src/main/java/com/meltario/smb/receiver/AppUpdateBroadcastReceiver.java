/*
 * Reacts to package install and removal broadcasts by passing each valid intent to a background
 * task, which calls back into this receiver's helpers. On install, it re-checks store signing
 * where an app requires it and logs an install event along with the install time. On removal, it
 * clears the signing flag and logs a deletion, either with the time since install or, for a
 * history campaign, as a post-completion deletion.
 */
package com.meltario.smb.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.d.a.a.LogTags;
import com.d.core.util.Injector;
import com.meltario.freeway.android.AbuseTracker;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.CatalogManager;
import com.meltario.freeway.android.PreferenceStore;
import com.meltario.freeway.android.catalog.CatalogData;
import com.meltario.freeway.android.events.MetricsTracker;
import com.meltario.freeway.android.events.TrackingOptions;
import com.meltario.smb.appsupport.FreewayUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AppUpdateBroadcastReceiver extends BroadcastReceiver
{
    static final String logTag = LogTags.formatMessage(LogTags.LogModule.COMMON_UI, "AppUpdateBroadcastReceiver");
    /**
     * Set on each broadcast; the background task and the signing check read it after onReceive has
     * returned.
     */
    Context context;
    // Taken when a broadcast arrives: the receiver object may be made before the application
    // has bound its components (Robolectric makes the manifest's receivers first).
    private PreferenceStore prefs;

    @Override
    public void onReceive(Context context, Intent intent)
    { 
        prefs = Injector.get(PreferenceStore.class);
        this.context = context;
        // Intents with no action or no package data are dropped, because the task reads the
        // package name from the data's scheme-specific part; for package:com.example.app that part
        // is com.example.app.
        if (intent == null || context == null || TextUtils.isEmpty(intent.getAction()) || intent.getData() == null)
            return;
        handleIntentAsync(intent);
    }

    private void handleIntentAsync(Intent intent)
    {
        // A new thread per broadcast keeps catalog lookups and metric calls off the main thread
        // that delivers broadcasts; nothing orders two such threads against each other.
        new Thread(new PackageChangeTask(this, intent)).start();
    }

    /**
     * Keeps the abuse tracker's per-package signing flag current. A removal, or an install of an
     * app that does not require store signing, just clears the flag. For an app that does require
     * it, the new result is stored, and an unsigned app is reported only when the previous flag
     * was absent or true.
     */
    final void updateInstallStatus(String packageName, boolean remove)
    {
        CatalogManager catalogManager = Injector.get(CatalogManager.class);

        boolean removeFlag = true;

        if (!remove)
        {
            CatalogData.AppInfo appInfo = catalogManager.findAppByName(packageName);

            // if only this app is marked as store signed then verify the app signature
            if (appInfo != null && appInfo.isAllowStoreSignedOnly())
            {
                removeFlag = false;

                boolean isSignedByStore = AppUtils.isSignedByPlayStore(packageName, appInfo.getSignature());
                Object lastFlag = AbuseTracker.getInstance(context).getFlag(packageName);

                AbuseTracker.getInstance(context).putFlag(packageName, isSignedByStore);

                // Example: a first unsigned install sees a null last flag, reports, and stores
                // false. A second unsigned install sees false and stays silent. A signed reinstall
                // stores true, so a later unsigned install reports again.
                if (!isSignedByStore && (lastFlag == null || (Boolean) lastFlag))
                    AbuseTracker.getInstance(context).reportUnsignedApp(packageName);
            }
        }

        if (removeFlag)
            AbuseTracker.getInstance(context).removeFlag(packageName);
    }


    /**
     * Logs a deletion for the first ready campaign whose first app's package matches, ignoring
     * case. Only if none matches does it search the history campaigns and log a post-completion
     * deletion. Each loop breaks on its first match, so at most one event is sent per call.
     */
    void handleAppRemoved(String packageName)
    {
        CatalogManager catalogManager = Injector.get(CatalogManager.class);
        MetricsTracker metricsTracker = Injector.get(MetricsTracker.class);
        boolean eventSent = false;
        List<CatalogData.Content> campaigns = catalogManager.getReadyCampaigns();

        if (campaigns != null && campaigns.size() > 0)
        {
            Map<String, Object> parameters;
            long timeSpent = 0;

            for (CatalogData.Content campaign : campaigns)
            {
                if (!TextUtils.isEmpty(campaign.getFirstContentApp().getPackageName()) && campaign.getFirstContentApp().getPackageName().equalsIgnoreCase(packageName))
                {
                    eventSent = true;
                    parameters = new HashMap<String, Object>();
                    timeSpent = FreewayUtils.getTimeSinceInstall(packageName, prefs);
                    // A zero or negative time means there is nothing to clear, yet the event still
                    // carries that value as the install duration.
                    if (timeSpent > 0) {
                        // clear the stored install time
                        FreewayUtils.clearInstallTime(packageName, prefs);
                    }
                    parameters.put(MetricsTracker.EventParam.installDuration.toString(), String.valueOf(timeSpent));
                    parameters.put(MetricsTracker.EventParam.packageName.toString(), packageName);

                    metricsTracker.trackEventWithProperties(MetricsTracker.EventType.APP_DELETED, parameters);
                    break;
                }

            }
        }

        if (!eventSent)
        {
            campaigns = catalogManager.getCampaignsByIndex(AppUtils.OfferCategory.HISTORY);

            if (campaigns != null && campaigns.size() > 0)
            {

                for (CatalogData.Content campaign : campaigns)
                {

                    if (campaign.getFirstContentApp() != null && !TextUtils.isEmpty(campaign.getFirstContentApp().getPackageName()) && campaign.getFirstContentApp().getPackageName().equalsIgnoreCase(packageName))
                    {
                        Map<String, Object> parameters = new HashMap<String, Object>();
                        parameters.put(MetricsTracker.EventParam.packageName.toString(), packageName);
                        parameters.put(MetricsTracker.EventParam.appId.toString(), String.valueOf(campaign.getFirstContentApp().getId()));
                        parameters.put(MetricsTracker.EventParam.campaignId.toString(), String.valueOf(campaign.getId()));

                        // Sent to all providers, carrying app and campaign ids instead of the
                        // install duration.
                        metricsTracker.trackEventInternal(MetricsTracker.EventType.APP_DELETED_POST_COMPLETION, parameters, TrackingOptions.Provider.All);
                        break;
                    }
                }
            }

        }
    }

    /**
     * For the first ready campaign whose first app matches the package, ignoring case, sends an
     * install event to two providers. It also stores the app's first install time, which the
     * removal path later uses to compute the time since install.
     */
    final void handleAppInstalled(String packageName)
    {
        CatalogManager catalogManager = Injector.get(CatalogManager.class);
        List<CatalogData.Content> campaigns = catalogManager.getReadyCampaigns();

        if (campaigns != null && campaigns.size() > 0)
        {
            for (CatalogData.Content campaign : campaigns)
            {
                if (!TextUtils.isEmpty(campaign.getFirstContentApp().getPackageName()) && campaign.getFirstContentApp().getPackageName().equalsIgnoreCase(packageName))
                {
                    MetricsTracker metricsTracker = Injector.get(MetricsTracker.class);

                    Map<String, Object> freewayParameters = new HashMap<String, Object>();
                    Map<String, Object> cleverTapParameters = new HashMap<String, Object>();

                    freewayParameters.put(MetricsTracker.EventParam.campaignId.toString(), String.valueOf(campaign.getId()));
                    freewayParameters.put(MetricsTracker.EventParam.appId.toString(), String.valueOf(campaign.getFirstContentId()));
                    freewayParameters.put(MetricsTracker.EventParam.packageName.toString(), packageName);

                    // The second map gets campaign id, app id and package name; the package name
                    // is then removed from the first map, so only the first provider's event lacks
                    // it.
                    cleverTapParameters.putAll(freewayParameters);
                    freewayParameters.remove(MetricsTracker.EventParam.packageName.toString());

                    metricsTracker.trackEventInternal(MetricsTracker.EventType.APP_INSTALL, freewayParameters, TrackingOptions.Provider.Freeway);
                    metricsTracker.trackEventInternal(MetricsTracker.EventType.APP_INSTALL, cleverTapParameters, TrackingOptions.Provider.CleverTap);

                    // Mark app install time
                    FreewayUtils.storeInstallTime(packageName, prefs, AppUtils.getFirstInstallTime(packageName));
                    break;
                }
            }
        }
    }

}
