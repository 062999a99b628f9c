/*
 * Routes a tap on a featured offer card held by FeaturedOffersAdapter. Offers with claimable apps
 * are logged and reported as sponsored installs. They are then claimed at once, held behind a
 * usage-permission dialog, or launched and opened through the app or its store page, depending on
 * usage tracking and device support. Offers without claimable apps are logged and open
 * OffersAndRewardDetailActivity marked as coming from FEATURED.
 */
package com.meltario.freeway.android.offers;

import android.content.Intent;
import android.view.View;

import com.meltario.freeway.android.AppUtils.OfferCategory;
import com.meltario.freeway.android.PreferenceStore.PreferenceKey;
import com.meltario.freeway.android.RewardClaimer;
import com.meltario.freeway.android.catalog.CatalogData.AppInfo;
import com.meltario.freeway.android.catalog.CatalogData.Content;
import com.meltario.freeway.android.ui.OffersAndRewardDetailActivity;
import com.meltario.freeway.android.ui.UsagePermissionDialog;
import com.meltario.freeway.android.util.FreewayTypes.OfferType;
import com.meltario.freeway.android.util.FreewayTypes.PromotionType;
import com.meltario.freeway.android.R;
import com.meltario.smb.appsupport.FreewayUtils;

/**
 * Handles clicks on featured offer cards.
 * Claims rewards, opens apps, or navigates to full offer details.
 */
class OfferCardClickListener implements View.OnClickListener {
    final FeaturedOffersAdapter adapter;
    final Content offer;

    OfferCardClickListener(FeaturedOffersAdapter adapter, Content offer) {
        this.adapter = adapter;
        this.offer = offer;
    }

    @Override
    public void onClick(View view) {
        int position = Integer.parseInt(view.getTag(R.id.whole_item).toString());
        if (offer.hasClaimableApps()) {
            this.adapter.logCampaignEvent(offer.getId());
            this.adapter.reportRewardInstall(offer.getId(), OfferType.SPONSORED);
            // Without usage tracking, the reward is claimed straight away for the first content
            // app under the REWARDS promotion type.
            if (!offer.isTrackingUsage()) {
                RewardClaimer.getInstance().claim(offer.getId(), offer.getFirstContentApp().getId(), PromotionType.REWARDS, true, offer.getRewardType());
            } else if (UsagePermissionDialog.isSupported(this.adapter.activity)) {
                if (this.adapter.usagePermissionDialog == null) {
                    this.adapter.usagePermissionDialog = new UsagePermissionDialog(this.adapter.activity);
                }
                this.adapter.usagePermissionDialog.show();
            } else {
                // Otherwise the app is launched through the adapter, and openAppOrStore is then
                // also called with the offer id and the stored user id.
                this.adapter.launchApp(offer.getFirstContentApp().getPackageName(), offer.getId(), offer.getFirstContentId());
                // Locked offers take the package name from the first entry of getApps rather than
                // from getFirstContentApp.
                if (offer.isLocked()) {
                    FreewayUtils.openAppOrStore(((AppInfo) offer.getApps().get(0)).getPackageName(), this.adapter.activity, true, String.valueOf(offer.getId()), this.adapter.settings.getString(PreferenceKey.APP_USER_ID, true));
                } else {
                    FreewayUtils.openAppOrStore(offer.getFirstContentApp().getPackageName(), this.adapter.activity, true, String.valueOf(offer.getId()), this.adapter.settings.getString(PreferenceKey.APP_USER_ID, true));
                }
            }
        } else {
            this.adapter.logCampaignEvent(offer.getId());
            Intent intent = new Intent(this.adapter.activity, OffersAndRewardDetailActivity.class);
            intent.putExtra("from", OfferCategory.FEATURED.toString());
            intent.putExtra("campaignId", offer.getId());
            intent.putExtra("isReward", offer.isReward());
            this.adapter.activity.startActivity(intent);
        }
    }
}
