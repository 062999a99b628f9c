/*
 * Announces a finished cost-per-action reward for one package with a toast. It looks up the reward
 * recorded for the package in the owner's reward manager, then finds the campaign by the reward's
 * id. A message is shown only if that campaign exists and the package's app is in the foreground
 * at the time the task runs.
 */
package com.meltario.smb.backgroundtask;

import android.text.TextUtils;

import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.RewardCompletionTracker;
import com.meltario.freeway.android.catalog.CatalogData;
import com.meltario.freeway.customviews.SponsoredDataToast;
import com.meltario.freeway.android.R;

class CpaCompletionTask implements Runnable {
    final RunningProcessTimer owner;
    final String packageName;

    CpaCompletionTask(RunningProcessTimer owner, String packageName) {
        this.owner = owner;
        this.packageName = packageName;
    }

    @Override
    public void run() {
        RewardCompletionTracker.RewardInfo rewardInfo = owner.rewardManager.getReward(packageName);
        RewardCompletionTracker.RewardType type = rewardInfo.rewardType;
        // When no campaign matches the reward id, the task ends without showing anything.
        CatalogData.Content content = owner.campaignManager.findCampaignById(rewardInfo.rewardId, true, false);
        if(content != null)
        {
            if (!AppUtils.isAppForegroundLegacy(owner.context, packageName))
                return;
            SponsoredDataToast toast = new SponsoredDataToast(owner.context);

            String reward = content.getRewardValue();
            String name = content.getFirstContentApp().getName();
            String threshold = content.getThresholdText();
            String msg =  null;
            // Time-based and data-based rewards both fill reward, threshold and app name into
            // their own templates. Any other type, a null type included, falls to the plain
            // template, which takes only the reward and the app name.
            if(type == RewardCompletionTracker.RewardType.CPA_TIME)
            {
                msg = String.format(AppUtils.getStringResource(R.string.cpa_time_based_reward_completion_message),
                        reward, threshold, name);
            }
            else if (type == RewardCompletionTracker.RewardType.CPA_DATA)
            {
                msg = String.format(AppUtils.getStringResource(R.string.cpa_data_based_reward_completion_message),
                        reward, threshold, name);
            }
            else
                msg = String.format(AppUtils.getStringResource(R.string.cpa_based_reward_completion_message)
                    , reward, name);

            if (!TextUtils.isEmpty(msg))
                toast.showToast(msg, true);
        }
    }
}
