package com.meltario.freeway.android;

import java.util.Map;
import java.util.Set;

import org.json.JSONException;

/**
 * Applies a usage map and the rewards built from it to the active and history campaigns under
 * owner.lock. It then queues uploads and persists.
 */
class UsageUpdateTask implements Runnable {
 final Map usages;
 final NonSponsoredStats owner;

 UsageUpdateTask(NonSponsoredStats owner, Map usages)
 {
     this.owner = owner;
     this.usages = usages;
 }

 @Override
 public void run()
 {
     synchronized(owner.lock)
     {
         Map<String, CatalogManager.RewardInfo> rewards = owner.catalogManager.buildUsageMap(usages);
         // All work is skipped when both usages and the derived rewards are null or empty.
         if(usages != null && usages.size() > 0 || rewards != null && rewards.size() > 0)
         {
             Set packageNames = owner.getPackageNames();
             try
             {
                 owner.updateActiveCampaigns(packageNames, usages);
                 owner.updateHistoryCampaigns(packageNames, rewards);
                 owner.queueForUpload(packageNames);
                 owner.saveStats();
             }
             catch(JSONException e)
             {
                 e.printStackTrace();
             }
         }
     }
 }
}
