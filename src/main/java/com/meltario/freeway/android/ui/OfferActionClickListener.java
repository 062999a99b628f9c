/*
 * Dispatches clicks on the offer detail screen by the clicked view's id, reading and writing the
 * detail activity's fields directly. The claim button branches by offer kind: rewards go through a
 * usage-permission dialog where supported, in-app offers are either activated for free or sent to
 * billing, and other offers are claimed on the first press and activated on a later one. The
 * remaining ids handle favorites, sharing, a terms page, three show-or-hide toggles and the
 * sponsor link. The claim, favorite and share branches finish the activity when no campaign is
 * loaded.
 */
package com.meltario.freeway.android.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;

import com.d.a.a.FileLogger;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.FavoriteQueue;
import com.meltario.freeway.android.PreferenceStore;
import com.meltario.freeway.android.catalog.CatalogData;
import com.meltario.freeway.android.ui.settings.WebViewActivity;
import com.meltario.freeway.android.R;
import com.meltario.smb.appsupport.FreewayUtils;

class OfferActionClickListener implements View.OnClickListener {

	final OffersAndRewardDetailActivity activity;

	OfferActionClickListener(final OffersAndRewardDetailActivity activity){
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.claimAndInstall) {
			if (this.activity.campaign != null) {
				if (this.activity.campaign.isReward()) {
					// Where the usage-permission dialog is supported, it is created once, kept on
					// the activity and shown again on later presses; no claim or launch starts in
					// this branch.
					if (UsagePermissionDialog.isSupported(this.activity)) {
						if (this.activity.permissionHelper == null) {
							this.activity.permissionHelper = new UsagePermissionDialog(this.activity);
						}

						this.activity.permissionHelper.show();
					} else {
						// The button's current label picks the action, compared ignoring case: the
						// install label starts a claim, and any other label opens the offer's app.
						FreewayUtils.setViewEnabled(this.activity.claimButton, false);
						if (this.activity.claimButton.getText().toString()
								.equalsIgnoreCase(this.activity.getString(R.string.install_text))) {
							this.activity.startClaim();
						}
						else {
							// The app is launched and then openAppOrStore is also called with the
							// campaign id and the stored user id. Multi-app campaigns use the
							// first app of the list, and other campaigns use the first content
							// app.
							this.activity.launchApp(this.activity.campaign.getFirstContentApp()
									.getPackageName(), this.activity.campaign.getId(), this.activity.campaign.getFirstContentId());
							FreewayUtils.setViewEnabled(this.activity.claimButton, true);
							if(this.activity.campaign.hasMultipleApps()) {
								// A null or empty app list skips the open step.
								if (this.activity.campaign.getApps() != null && this.activity.campaign.getApps().size() > 0) {
									FreewayUtils.openAppOrStore(this.activity.campaign.getApps().get(0)
											.getPackageName(), this.activity.getApplicationContext(), true, String.valueOf(this.activity.campaign.getId()), this.activity.settings2.getString(PreferenceStore.PreferenceKey.APP_USER_ID, true));
								}
							} else {

								FreewayUtils.openAppOrStore(this.activity.campaign.getFirstContentApp()
												.getPackageName(), this.activity.getApplicationContext(), true, String.valueOf(this.activity.campaign.getId()), this.activity.settings2.getString(PreferenceStore.PreferenceKey.APP_USER_ID, true)
								);
							}
						}
					}
				}
				else if ((this.activity.campaign.isInAppOffer())) {
					FreewayUtils.setViewEnabled(this.activity.claimButton, false);
					
					// A free in-app offer is activated directly with its usage limit, app package
					// and name, campaign id and content id.
					if (this.activity.campaign.isFreeOffer()) {
						this.activity.activateOffer(this.activity.campaign.getUsageLimitBytes(), this.activity.campaign
								.getFirstContentApp().getPackageName(), this.activity.campaign.getFirstContentApp()
								.getName(), this.activity.campaign.getId(), this.activity.campaign
								.getFirstContentId());
						FreewayUtils.setViewEnabled(this.activity.claimButton, true);
					}
					else {
						
						
						// On the paid path the click is tracked before billing starts, and the
						// button remains disabled within this method.
						this.activity.trackBuyNowClick(this.activity.campaign.getId());
						
							// productId and isRecurring come from the row last chosen in the offer
							// list. If billing is not ready, InstallInitCallback starts the same
							// purchase once initialization succeeds.
							if (this.activity.billingHelper.isReady()) {
								this.activity.billingHelper.launchPurchaseFlowWithoutSkus(this.activity, this.activity.productId,
										this.activity.isRecurring, null);
								FileLogger.logInfo(OffersAndRewardDetailActivity.TAG4,"isInAppPurchase already Initialized");
							} else{
								FileLogger.logInfo(OffersAndRewardDetailActivity.TAG4,"isInAppPurchase not Initialized so going to initialize");

								this.activity.billingHelper.initialize(this.activity, new InstallInitCallback(OfferActionClickListener.this));
							}
					}

				}
				else
				{
					// The first press on an unclaimed offer only sends the claim; a press after it
					// has been claimed activates it, with the button disabled during the call.
					if (!this.activity.campaign.isClaimed()) {
						this.activity.rewardsManager.claimOffer(this.activity.offerCategory, this.activity.campaign.getId());
					} else {
						FreewayUtils.setViewEnabled(this.activity.claimButton, false);
						this.activity.activateOffer(this.activity.campaign.getUsageLimitBytes(), this.activity.campaign
								.getFirstContentApp().getPackageName(), this.activity.campaign.getFirstContentApp()
								.getName(), this.activity.campaign.getId(), this.activity.campaign
								.getFirstContentId());
						FreewayUtils.setViewEnabled(this.activity.claimButton, true);
					}
				}

			} else {
				this.activity.finish();
			}
		}
		else if (id == R.id.fav_btn) {
			if (this.activity.campaign != null) {
				// Progress dialog 524 is shown before the favorite queue work starts.
				this.activity.dialogManager.showProgressDialog(this.activity.getResources().getString(
						R.string.app_name), this.activity.getResources()
						.getString(R.string.dialog_laucher_activity_loading_message),
						524);
				// The pending id is set before the alternate apps of the first content app are
				// enqueued.
				FavoriteQueue.getInstance().setPendingAppId(this.activity.campaign.getFirstContentApp().getId());
				FavoriteQueue.getInstance().enqueue(this.activity.campaignStore.getAlternateApps(this.activity.campaign.getFirstContentApp()),
						false);
			} else {
				this.activity.finish();
			}
		}
		else if (id == R.id.share_btn) {
			if (this.activity.campaign != null) {

				CatalogData.AppInfo app = this.activity.campaign.getFirstContentApp();

				Intent sharingIntent = new Intent();
				sharingIntent.setAction(Intent.ACTION_SEND);
				// A missing app passes null as the format argument for both body and subject.
				String appName = app != null ? app.getName() : null;
				String shareMsgBody = String
						.format(AppUtils.getStringResource(R.string.share_text_message),
								appName);
				String shareMsgSubject = AppUtils.getAppLabel(this.activity)
						+ String.format(
						AppUtils.getStringResource(R.string.share_email_subject_text),
						appName);

				sharingIntent.putExtra(Intent.EXTRA_TEXT, shareMsgBody);
				sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareMsgSubject);
				sharingIntent.setType("text/plain");
				this.activity.startActivity(sharingIntent);
			} else {
				this.activity.finish();
			}
		}
		else if (id == R.id.subject_to_carrier_policy_tv) {
			Intent intent = new Intent(this.activity, WebViewActivity.class);
			// The locale stored in preferences replaces the placeholder, and the resulting page
			// address is handed to the web view together with a type label.
			String linkUrl = "https://rewards.example/<language_code>/rewards_tos";
			linkUrl = linkUrl.replace(
                    "<language_code>",
					this.activity.settings2.getString(PreferenceStore.PreferenceKey.CURRENT_ACTIVE_LOCALE, true));
			intent.putExtra("com.meltario.freeway.android.extra.url", linkUrl);
			intent.putExtra("com.meltario.freeway.android.extra.type", AppUtils.getStringResource(R.string.subject_to_carrier_policy_text));
			this.activity.startActivity(intent);
		}
		else if(id == R.id.arrow_container){
			// Each arrow toggle reads its own section's visibility, so pressing one does not
			// affect the other.
			if (this.activity.descriptionDetailTextNew.getVisibility() != View.VISIBLE) {
				Drawable drawable = this.activity.getResources().getDrawable(R.drawable.orange_triangle_down);
				this.activity.orangeImage.setImageDrawable(drawable);
				this.activity.descriptionDetailTextNew.setVisibility(View.VISIBLE);
			}
			else
			{
				Drawable drawable = this.activity.getResources().getDrawable(R.drawable.orange_triangle);
				this.activity.orangeImage.setImageDrawable(drawable);
				this.activity.descriptionDetailTextNew.setVisibility(View.GONE);

			}

		}
		else if(id == R.id.arrow_container_direction){
			// The directions section has the same kind of toggle with black arrow icons,
			// independent of the description toggle.
			if (this.activity.directionTextNew.getVisibility() != View.VISIBLE) {
				Drawable drawable = this.activity.getResources().getDrawable(R.drawable.down_face_black_arrow);
				this.activity.blackImage.setImageDrawable(drawable);
				this.activity.directionTextNew.setVisibility(View.VISIBLE);
			}
			else
			{
				Drawable drawable = this.activity.getResources().getDrawable(R.drawable.right_face_black_arrow);
				this.activity.blackImage.setImageDrawable(drawable);
				this.activity.directionTextNew.setVisibility(View.GONE);

			}

		}

		else if(id == R.id.app_list_text_ll){
			// The toggle is keyed on the list's visibility; the label and arrow icon are swapped
			// to match the new state.
			if(this.activity.categoryRecycler.getVisibility() ==View.VISIBLE){
				this.activity.categoryRecycler.setVisibility(View.GONE);
				this.activity.hideShowAppList.setText(AppUtils.getStringResource(R.string.show_apps));
				Drawable drawable = this.activity.getResources().getDrawable(R.drawable.down_face_black_arrow);
				this.activity.hideAppIcon.setImageDrawable(drawable);
			}
			else
			{
				this.activity.categoryRecycler.setVisibility(View.VISIBLE);
				this.activity.hideShowAppList.setText(AppUtils.getStringResource(R.string.hide_apps));
				Drawable drawable = this.activity.getResources().getDrawable(R.drawable.up_face_black_arrow);
				this.activity.hideAppIcon.setImageDrawable(drawable);
			}

		}
		else if((id == R.id.gen_sponsored_company_name|| (id == R.id.gen_sponsored_image))
				&&this.activity.campaign!=null&&this.activity.campaign.hasSponsor()&&
				!TextUtils.isEmpty(this.activity.campaign.getSponsorUrl())){
			AppUtils.openUrlOrFallback(this.activity.getApplicationContext(),
					this.activity.campaign.getSponsorUrl(),AppUtils.getStringResource(R.string.can_not_launch));
		}
	}
}
