/*
 * Handles the action button on an offer row. For an offer with claimable apps it records a
 * campaign click and an install click, then takes one path: claim the reward at once when usage is
 * not tracked, show the usage permission dialog when the device supports it, start a download when
 * the first app is a sponsored install not yet on the device, or else record an app launch and
 * open the app or its store page. An offer without claimable apps opens the detail screen, as the
 * row listener does.
 */
package com.meltario.freeway.android.offers;

import android.content.Intent;
import android.view.View;

import com.meltario.freeway.android.AppInstallDialogManager;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.PreferenceStore;
import com.meltario.freeway.android.PurchaseRecord;
import com.meltario.freeway.android.RewardClaimer;
import com.meltario.freeway.android.catalog.CatalogData;
import com.meltario.freeway.android.ui.OffersAndRewardDetailActivity;
import com.meltario.freeway.android.ui.UsagePermissionDialog;
import com.meltario.freeway.android.util.FreewayTypes;
import com.meltario.freeway.android.R;
import com.meltario.smb.appsupport.FreewayUtils;

class OfferActionClickListener implements View.OnClickListener {

    final CategoryOffersListAdapter adapter;

    OfferActionClickListener(CategoryOffersListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        // The size check drops taps whose stored position is no longer inside the offer list; for
        // example, position 4 is ignored once the list holds 4 offers.
        int position = Integer.parseInt((v.getTag(R.id.whole_item)).toString());
        if (position < adapter.offers.size()) {
            CatalogData.Content content = adapter.offers.get(position);

            if (content.hasClaimableApps()) {

                adapter.trackCampaignClick(content.getId());

                // The install click is always tagged as sponsored, whatever the offer's own type.
                adapter.trackRewardInstallClick(content.getId(), FreewayTypes.OfferType.SPONSORED);

                if (!content.isTrackingUsage()) {
                    // Without usage tracking, the reward is claimed at once for the first content
                    // app as a rewards promotion.
                    RewardClaimer.getInstance().claim(content.getId(),
                                                      content.getFirstContentApp().getId(),
                                                      FreewayTypes.PromotionType.REWARDS,
                                                      true,
                                                      content.getRewardType());
                } else {
                    if (UsagePermissionDialog.isSupported(adapter.activity)) {
                        // The dialog is created on first need and kept on the adapter, so later
                        // taps reuse the same instance.
                        if (adapter.uiHelper == null) {
                            adapter.uiHelper = new UsagePermissionDialog(adapter.activity);
                        }

                        adapter.uiHelper.show();
                    } else {
                        // Only a sponsored install whose package is missing from the device takes
                        // the download path; an installed package falls through to launching it.
                        if (content.getFirstContentApp().isSponsoredInstall()
                            && !AppUtils.isPackageInstalled(adapter.context,
                                                            content.getFirstContentApp().getPackageName())) {

                            // launch sponsored installs here
                            PurchaseRecord purchaseRecord = new PurchaseRecord();
                            // The purchase record's fields carry install data: package name as
                            // SKU, install path as title, app name as payment id, icon URL as
                            // purchase token, campaign id as description, user id as reward URL
                            // and app id as status.
                            purchaseRecord.setSku(content.getFirstContentApp().getPackageName());
                            purchaseRecord.setTitle(content.getFirstContentApp().getInstallPath());
                            purchaseRecord.setPaymentId(content.getFirstContentApp().getName());
                            purchaseRecord.setPurchaseToken(content.getFirstContentApp().getIconUrl());

                            purchaseRecord.setDescription(String.valueOf(content.getId()));
                            purchaseRecord.setRewardUrl(adapter.preferences.getString(
                                PreferenceStore.PreferenceKey.APP_USER_ID,
                                true));
                            purchaseRecord.setClaimed(true);
                            purchaseRecord.setStatus(content.getFirstContentApp().getId());
                            // The operator id that controls the catalog is stored as text in the
                            // receipt data.
                            purchaseRecord.setReceiptData(String.valueOf(adapter.preferences.getInt(
                                PreferenceStore.PreferenceKey.OPERATOR_ID_TO_CONTROL_CATALOG,
                                true)));
                            AppInstallDialogManager.getInstance().startDownload(purchaseRecord,
                                                                                adapter.activity);
                        } else {

                            adapter.launchApp(content.getFirstContentApp().getPackageName(),
                                              content.getId(),
                                              content.getFirstContentId());

                            // A locked offer opens the first entry of its app list, while an
                            // unlocked one opens the first content app; both pass the campaign id
                            // and the stored user id.
                            if (content.isLocked()) {
                                FreewayUtils.openAppOrStore(content.getApps()
                                                                   .get(0)
                                                                   .getPackageName(),
                                                            adapter.context,
                                                            true,
                                                            String.valueOf(content.getId()),
                                                            adapter.preferences.getString(
                                                                PreferenceStore.PreferenceKey.APP_USER_ID,
                                                                true));
                            } else {
                                FreewayUtils.openAppOrStore(content.getFirstContentApp().getPackageName(),
                                                            adapter.context,
                                                            true,
                                                            String.valueOf(content.getId()),
                                                            adapter.preferences.getString(
                                                                PreferenceStore.PreferenceKey.APP_USER_ID,
                                                                true));
                            }
                        }
                    }
                }
            } else {
                // An offer with nothing to install still counts as a campaign click before the
                // detail screen opens.
                adapter.trackCampaignClick(content.getId());

                // Open OfferDetailPage here - we do not have any apps to install
                Intent intent = new Intent(adapter.activity, OffersAndRewardDetailActivity.class);
                intent.putExtra("from", adapter.offerType.toString());
                intent.putExtra("campaignId", adapter.offers.get(position).getId());
                intent.putExtra("isReward", adapter.offers.get(position).isReward());
                adapter.activity.startActivity(intent);
            }
        }
    }

}
