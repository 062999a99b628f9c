/*
 * Shows a completion toast for a finished campaign, using the owning timer's context. A bonus
 * campaign always gets the data-pass message. Any other campaign gets the sponsor message only
 * while its first app is in the foreground. In every other case, including a null campaign,
 * nothing is shown.
 */
package com.meltario.smb.backgroundtask;

import android.text.TextUtils;

import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.catalog.CatalogData;
import com.meltario.freeway.customviews.SponsoredDataToast;
import com.meltario.freeway.android.R;

class CompletionToastTask implements Runnable {
    final RunningProcessTimer owner;
    final CatalogData.Content campaign;

    CompletionToastTask(RunningProcessTimer owner, CatalogData.Content campaign) {
        this.owner = owner;
        this.campaign = campaign;
    }

    @Override
    public void run() {
        if (campaign != null) {
            SponsoredDataToast toast = new SponsoredDataToast(owner.context);

            // Stays empty when neither branch applies, and the emptiness check below turns that
            // into no toast at all.
            String message = "";

            if (campaign.isBonus()) {
                message = String.format(AppUtils.getStringResource(R.string.datapass_complete_toast_message),
                        campaign.getUsageAltLabel());
            } else if (AppUtils.isAppForegroundLegacy(owner.context, campaign.getFirstContentApp().getPackageName())) {
                message = String.format(AppUtils.getStringResource(R.string.sponsor_complete_toast_message),
                        campaign.getUsageAltLabel(),
                        campaign.getTitle());
            }
            if (!TextUtils.isEmpty(message))
                toast.showToast(message, true);
        }

    }
}
