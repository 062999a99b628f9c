/*
 * Rebuilds usage entries from the catalog's usage campaigns, then starts listening for VPN usage
 * and saves the stats. For each app in each campaign, it adds the campaign's usage for that app to
 * the entry keyed by package name, or by app id when the name is empty. When the catalog has no
 * usage campaigns yet, it attaches the owner's catalog state observer, which runs this task again
 * once the catalog changes.
 */
package com.meltario.freeway.android;

import android.text.TextUtils;

import com.meltario.freeway.android.catalog.CatalogData;
import com.meltario.freeway.android.events.MetricsTracker;
import com.meltario.vpn.control.VpnFacade;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class SponsoredUsageRefresher implements Runnable {
    final SponsoredUsageHandler owner;
    SponsoredUsageRefresher(SponsoredUsageHandler owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        final List<CatalogData.Content> tempList = owner.catalogManager.getUsageCampaigns();
        if (tempList != null && tempList.size() > 0) {
            // The usageJson lock is held for the whole loop, so accumulation tasks and
            // recordDuration cannot interleave with the rebuild.
            synchronized (owner.usageJson) {
                for (CatalogData.Content campaign : tempList) {

                    // Campaigns with claimable apps use getApps and the rest use getContentApps;
                    // campaigns with no apps are skipped.
                    final List<CatalogData.AppInfo> campaignApps = campaign.hasClaimableApps() ? campaign.getApps() : campaign.getContentApps();
                    if (campaignApps == null || campaignApps.size() <= 0) {
                        continue;
                    }
                    for (CatalogData.AppInfo app : campaignApps) {
                        final int appId = app.getId();
                        String packageName = app.getPackageName();
                        if (TextUtils.isEmpty(packageName)) {
                            packageName = String.valueOf(appId);
                        }
                        try {
                            JSONObject usageObj = owner.usageJson.optJSONObject(packageName);
                            if (usageObj == null) {
                                usageObj = new JSONObject();
                                owner.usageJson.put(packageName, usageObj);
                            }

                            long previous = usageObj.optLong(MetricsTracker.EventParam.totalSponUsage.toString());

                            // Usage is added to what is already stored; for example 2048 stored
                            // bytes plus 1024 for this app gives 3072.
                            final long totalUsageBytes = previous + campaign.getUsageForTarget(appId);
                            usageObj.put(MetricsTracker.EventParam.totalSponUsage.toString(), totalUsageBytes);

                            // Adding 0 keeps each remaining counter at its stored value but writes
                            // it out, so every entry ends up with all six fields, and any missing
                            // one is set to 0.
                            long avgSponsoredModeDuration = usageObj.optLong(MetricsTracker.EventParam.totalSponDur.toString());
                            avgSponsoredModeDuration += 0;
                            usageObj.put(MetricsTracker.EventParam.totalSponDur.toString(), avgSponsoredModeDuration);

                            long totalModeDuration = usageObj.optLong(SponsoredUsageHandler.UsageField.wwan_spon_usage.toString());
                            totalModeDuration += 0;
                            usageObj.put(SponsoredUsageHandler.UsageField.wwan_spon_usage.toString(), totalModeDuration);

                            totalModeDuration = usageObj.optLong(SponsoredUsageHandler.UsageField.wlan_spon_usage.toString());
                            totalModeDuration += 0;
                            usageObj.put(SponsoredUsageHandler.UsageField.wlan_spon_usage.toString(), totalModeDuration);

                            totalModeDuration = usageObj.optLong(SponsoredUsageHandler.UsageField.wwan_spon_duration.toString());
                            totalModeDuration += 0;
                            usageObj.put(SponsoredUsageHandler.UsageField.wwan_spon_duration.toString(), totalModeDuration);

                            totalModeDuration = usageObj.optLong(SponsoredUsageHandler.UsageField.wlan_spon_duration.toString());
                            totalModeDuration += 0;
                            usageObj.put(SponsoredUsageHandler.UsageField.wlan_spon_duration.toString(), totalModeDuration);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // Listener registration and saving happen after the lock is released.
            VpnFacade.addUsageListener(owner);
            owner.persistStats();
        } else {
            //wait until the catalog becomes available
            owner.catalogManager.stateHolder.addObserver(owner.catalogStateObserver);
        }
    }
}
