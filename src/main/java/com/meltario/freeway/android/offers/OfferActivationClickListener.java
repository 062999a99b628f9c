/*
 * Handles the activate button on an offer row. A bonus offer with claimable apps flips a stored
 * flag for the sponsored data pass and relabels the button. Turning it on shows a toast with the
 * remaining data, and turning it off disconnects the VPN; in both cases it then calls
 * notifyAvailable on the adapter's app settings. Other claimable offers with at least one app
 * record a launch and open that app or its store page, and offers without claimable apps open the
 * detail screen.
 */
package com.meltario.freeway.android.offers;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.PreferenceStore;
import com.meltario.freeway.android.catalog.CatalogData;
import com.meltario.freeway.android.ui.OffersAndRewardDetailActivity;
import com.meltario.freeway.android.util.CaseFormatter;
import com.meltario.freeway.android.util.DataUnitConverter;
import com.meltario.freeway.customviews.SponsoredDataToast;
import com.meltario.freeway.android.R;
import com.meltario.smb.appsupport.FreewayUtils;
import com.meltario.vpn.control.VpnFacade;

class OfferActivationClickListener implements View.OnClickListener {

    final CategoryOffersListAdapter adapter;

    OfferActivationClickListener(CategoryOffersListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        // Taps whose stored position falls outside the current offer list are ignored.
        int position = Integer.parseInt((v.getTag(R.id.whole_item)).toString());
        if (position < adapter.offers.size()) {
            CatalogData.Content content = adapter.offers.get(position);

            if (content.hasClaimableApps()) {
                if (content.isBonus()) {

                    // The new state is the inverse of the stored flag, so each tap flips it: a
                    // stored false gives active true, and the button then reads deactivate.
                    boolean active = !adapter.preferences.getBoolean(
                        PreferenceStore.PreferenceKey.IS_SPONSORED_DATAPASS_REWARD_ACTIVE,
                        true);

                    // The flipped value is saved before the button changes, so the next tap starts
                    // from the state this tap set.
                    adapter.preferences.putBoolean(
                        PreferenceStore.PreferenceKey.IS_SPONSORED_DATAPASS_REWARD_ACTIVE,
                        active,
                        true);

                    SponsoredDataToast sponsoredDataToast = new SponsoredDataToast(adapter.context);
                    if (active) {
                        // Remaining data is the usage limit minus total usage in bytes; for
                        // example, a 500 MB limit with 120 MB used gives 380 MB to format for the
                        // toast, with no case formatting.
                        DataUnitConverter.FormattedSize formattedSize = DataUnitConverter.toReadableSize(content.getUsageLimitBytes() - content.getTotalUsageBytes(),
                                                                                                         null,
                                                                                                         true,
                                                                                                         false,
                                                                                                         CaseFormatter.CaseMode.NO_FORMATTING);
                        sponsoredDataToast.showToast(String.format(AppUtils.getStringResource(R.string.activate_button_toast_message), formattedSize.getValue()), false);
                        ((Button) v).setText(AppUtils.getStringResource(R.string.deactivate));
                    } else {
                        ((Button) v).setText(AppUtils.getStringResource(R.string.activate));
                        // Turning the pass off also drops the VPN connection.
                        VpnFacade.disconnectVpn();
                    }

                    // This runs for both directions of the toggle.
                    adapter.appSettings.notifyAvailable();

                } else if (content.getApps() != null && !content.getApps().isEmpty()) {
                    // Reached only when the app list is non-null and non-empty; a claimable
                    // non-bonus offer with no apps does nothing on this tap.
                    adapter.launchApp(content.getApps().get(0).getPackageName(),
                                      content.getId(),
                                      content.getApps().get(0).getId());

                    FreewayUtils.openAppOrStore(content.getApps().get(0).getPackageName(),
                                                adapter.context,
                                                true,
                                                String.valueOf(content.getId()),
                                                adapter.preferences.getString(
                                                    PreferenceStore.PreferenceKey.APP_USER_ID,
                                                    true));

                }
            } else {
                adapter.trackCampaignClick(content.getId());
                Intent intent = new Intent(adapter.activity, OffersAndRewardDetailActivity.class);
                intent.putExtra("from", adapter.offerType.toString());
                intent.putExtra("campaignId", adapter.offers.get(position).getId());
                intent.putExtra("isReward", adapter.offers.get(position).isReward());
                adapter.activity.startActivity(intent);
            }
        }
    }

}
