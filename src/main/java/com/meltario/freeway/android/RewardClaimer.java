/*
 * Singleton that claims a reward campaign from the server and applies the result to the local
 * catalog offer. claim requires the READ_PHONE_STATE permission for data-based rewards. doClaim
 * then looks up the campaign, stores it in currentOffer, shows a progress dialog and sends the
 * request built by buildClaimRequest, with an OfferValidationHandler as callback. onClaimSuccess
 * takes the server's JSON reply: it marks the offer pending and tracked, stamps its claim and end
 * times, registers conversion tracking and may open the reward URL. Registered listeners learn
 * outcomes through notifyListeners, which doClaim itself calls on failure.
 */
package com.meltario.freeway.android;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.d.a.a.FileLogger;
import com.d.a.a.LogTags;
import com.d.core.util.Injector;
import com.d.core.app.ContextApplication;
import com.meltario.freeway.android.catalog.CatalogData;
import com.meltario.freeway.android.catalog.WebApiRequests;
import com.meltario.freeway.android.events.MetricsTracker;
import com.meltario.freeway.android.ui.BaseActivity;
import com.meltario.freeway.android.util.DateTimeUtils;
import com.meltario.freeway.android.util.FreewayTypes;
import com.meltario.smb.appsupport.FreewayUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RewardClaimer {

	/**
	 * Created eagerly, so the injected fields below are resolved when the class first loads, and
	 * Injector must be able to supply them by then.
	 */
	private static RewardClaimer instance = new RewardClaimer();
	final static String TAG = LogTags.formatMessage(LogTags.LogModule.COMMON_UI, "RewardClaimHelper");
	/**
	 * Guards every access to listeners made by add, remove and notify.
	 */
	private static final Object lock = new Object();
	private List<RewardClaimListener> listeners = new ArrayList<RewardClaimListener>();
	private final Handler handler = new Handler();
	/**
	 * Holds the offer of the latest doClaim. A reply is always applied to this offer, whichever
	 * claim it answers.
	 */
	private CatalogData.Content currentOffer;
	
	CatalogManager catalogManager= Injector.get(CatalogManager.class);
	private PreferenceStore store = Injector.get(PreferenceStore.class);
	private MetricsTracker analytics = Injector.get(MetricsTracker.class);

	private RewardClaimer() {
	}
	
	public static RewardClaimer getInstance() {
		return instance;
	}
	
	public void claim(final int id, int claimId, FreewayTypes.PromotionType type, boolean reparse, RewardCompletionTracker.RewardType rewardType) {
		// Only CPA_DATA rewards need the phone-state permission; every other type claims at once.
		if (rewardType != RewardCompletionTracker.RewardType.CPA_DATA) {
			doClaim(id, claimId, type, reparse);
		} else {
			if (PermissionManager.getInstance().isGranted(ContextApplication.getContext(), PermissionManager.Permission.READ_PHONE_STATE)) {
				doClaim(id, claimId, type, reparse);
			} else {
				BaseActivity activity = BaseFreewayApplicationLib.currentActivity;
				if (activity != null) {
					List<PermissionManager.Permission> permissions = new ArrayList<PermissionManager.Permission>();
					permissions.add(PermissionManager.Permission.READ_PHONE_STATE);
					// This path sends no claim and notifies no listener, so the claim must be
					// started again after the permission result.
					activity.requestPermissions(1006, permissions);
				} else {
					AppUtils.showToastResId(R.string.can_not_claim, Toast.LENGTH_SHORT, true);
				}
			}
		}

	}

	private void doClaim(final int id, int claimId, FreewayTypes.PromotionType type, boolean reparse) {

		// The dialog is created before the lookup, from the current activity cast to Activity.
		DialogManager dialog = BaseFreewayApplicationLib.getInstance().createDialog((Activity) BaseFreewayApplicationLib.currentActivity);
		CatalogData.Content signedOffer = catalogManager.findCampaignById(id, true, false);

		if (signedOffer == null) {
			// An offer the lookup cannot find is reported as a failed claim, since
			// onClaimSuccess relies on currentOffer.
			notifyListeners(false, id, claimId, type, reparse);
			return;
		}
		currentOffer = signedOffer;

		BaseActivity activity = BaseFreewayApplicationLib.currentActivity;
		dialog.showProgressDialog(
				AppUtils.getStringResource(R.string.dialog_laucher_activity_loading_header),
				AppUtils.getStringResource(R.string.dialog_laucher_activity_loading_message),
				502);

		try {

			// The handler receives this claimer together with id, claimId, type and reparse, the
			// same values that notifyListeners passes on.
			WebApiRequests.claimReward(
					new OfferValidationHandler(this, handler, dialog, activity, false,
							dialog, id, claimId, type, reparse, activity),
					buildClaimRequest(id, claimId),
					new WebApiRequests.RequestOptions(store, false, false), true);

		} catch (Exception e) {
			// Any exception while building or sending the request is reported to listeners as a
			// failed claim.
			notifyListeners(false, id, claimId, type, reparse);
			e.printStackTrace();
		}
	}

	void notifyListeners(boolean success, int id, int claimId, FreewayTypes.PromotionType type, boolean reparse) {
		// Listeners are called while the lock is held, so add and remove from other threads wait
		// until notification ends.
		synchronized (lock) {
			if(listeners != null && !listeners.isEmpty()) {
				for(RewardClaimListener l : listeners) {
					if(l != null) l.onStatusChanged(success, id, claimId, type, reparse);
				}
			}
		}
	}

	/**
	 * Requires currentOffer to be set and to have a first content app, because both are
	 * dereferenced without checks.
	 */
	protected void onClaimSuccess(JSONObject response) {


		PendingClaimTracker pendingClaimTracker = Injector.get(PendingClaimTracker.class);
		// The claimed offer goes into the reward list of PendingClaimTracker.
		pendingClaimTracker.addPending(true, currentOffer.getId());

		String rewardUrl = response.optString("rewardUrl");

		currentOffer.setTrackingUsage(true);
		currentOffer.setClaimId(response.optInt("claimId"));
		store.putString(PreferenceStore.PreferenceKey.BALANCE, response.optString("balance"), true);

		if (TextUtils.isEmpty(response.optString("claimedOn"))) {
			// When the server omits claimedOn, the current time is written in the same pattern
			// that is parsed below.
			currentOffer.setClaimedOn(DateTimeUtils.getCurrentTime("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", true, true));

		} else {
			currentOffer.setClaimedOn(response.optString("claimedOn"));
		}
		// The end time is the claim time in millis plus the reward expiry. Example: claimed at
		// 1000000 ms with an expiry of 3600000 ms gives an end of 4600000 ms.
		currentOffer.setClaimedTime(DateTimeUtils.parseTimeToMillis(currentOffer.getClaimedOn(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", true));
		currentOffer.setEndTime(DateTimeUtils.parseTimeToMillis(currentOffer.getClaimedOn(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", true)
				+ currentOffer.getRewardExpiryMs());
		currentOffer.setEndTimeText(DateTimeUtils.formatTimeFromMillis(currentOffer.getEndTime(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", false, false));

		// expiresAfter is in seconds, so 90 becomes 90000 ms. A value of -1 or a missing field
		// leaves the offer unchanged.
		if (response.has("expiresAfter") && response.optLong("expiresAfter") > -1) {
			currentOffer.setExpiresAfterMs(response.optLong("expiresAfter") * 1000);
		}

		// Conversion tracking is registered only when conversionUrl is present and not JSON null.
		if(!response.isNull("conversionUrl")) {
			RewardCompletionTracker.RewardInfo rewardInfo = new RewardCompletionTracker.RewardInfo();
			rewardInfo.contentId = currentOffer.getFirstContentId();
			rewardInfo.conversionUrl = response.optString("conversionUrl");
			rewardInfo.packageName = currentOffer.getFirstContentApp().getPackageName();
			rewardInfo.playStoreUrl = rewardUrl;
			rewardInfo.rewardId = currentOffer.getId();
			rewardInfo.rewardType = currentOffer.getRewardType();
			rewardInfo.allowStoreSignedOnly = currentOffer.getFirstContentApp().isAllowStoreSignedOnly();
			rewardInfo.serverSignature = currentOffer.getFirstContentApp().getSignature();
			rewardInfo.sponsoredReward = currentOffer.getFirstContentApp().isSponsoredInstall();

			// The threshold goes to the time or data field according to the reward type; other
			// types leave both unset.
			if (rewardInfo.rewardType == RewardCompletionTracker.RewardType.CPA_TIME) {
				rewardInfo.totalTimeToElapse = currentOffer.getThreshold();
			} else if (rewardInfo.rewardType == RewardCompletionTracker.RewardType.CPA_DATA) {
				rewardInfo.totalDataToConsume = currentOffer.getThreshold();
			}

			RewardCompletionTracker rewardCompletionTracker = Injector.get(RewardCompletionTracker.class);
			rewardCompletionTracker.addReward(rewardInfo);
		}

		FileLogger.logInfo(RewardClaimer.TAG, "rewardUrl: " + rewardUrl);
		FileLogger.logInfo(RewardClaimer.TAG, "offerId: " + currentOffer.getId());
		FileLogger.logInfo(RewardClaimer.TAG, "packageName: " + currentOffer.getFirstContentApp().getPackageName());

		trackCampaignClaim(currentOffer.getId());

		// An empty URL shows a toast. A play.google.com URL that contains the app's non-empty
		// package name opens nothing here. Any other URL is opened with a fallback message.
		if (TextUtils.isEmpty(rewardUrl)) {
			AppUtils.showToastResId(R.string.url_param_blank, Toast.LENGTH_SHORT, false);
		} else if(!rewardUrl.contains("play.google.com") || TextUtils.isEmpty(currentOffer.getFirstContentApp().getPackageName())
				|| !rewardUrl.contains(currentOffer.getFirstContentApp().getPackageName())) {
			AppUtils.openUrlOrFallback(com.d.core.app.ContextApplication.getContext(), rewardUrl,
					AppUtils.getStringResource(R.string.url_param_blank));
		}
	}
	
	/**
	 * Also reads currentOffer to record the install time, so it must run while currentOffer is
	 * still this claim's offer.
	 */
	private void trackCampaignClaim(int id) {

		Map<String, Object> params = new HashMap<String, Object>();
		params.put(MetricsTracker.EventParam.campaignId.toString(), String.valueOf(id));
		params.put(MetricsTracker.EventParam.operatorId.toString(),
				String.valueOf(store.getInt(PreferenceStore.PreferenceKey.OPERATOR_ID_TO_CONTROL_CATALOG, true)));

		analytics.trackEventWithProperties(MetricsTracker.EventType.CAMPAIGN_CLAIM, params);

		// The install time is stored only when the package is already installed.
		if(AppUtils.isPackageInstalled(com.d.core.app.ContextApplication.getContext(), currentOffer.getFirstContentApp().getPackageName())) {
			FreewayUtils.storeInstallTime(currentOffer.getFirstContentApp().getPackageName(),
					store, AppUtils.getFirstInstallTime(currentOffer.getFirstContentApp().getPackageName()));
		}

	}
	
	/**
	 * Duplicates are allowed, so a listener added twice is notified twice.
	 */
	public void addListener(RewardClaimListener l) {
		synchronized (lock) {
			if(listeners != null) {
				listeners.add(l);
			}
		}
	}
	
	public void removeListener(RewardClaimListener l) {
		synchronized (lock) {
			// Removes only the first occurrence of a listener that was added more than once.
			if (listeners != null && !listeners.isEmpty() && listeners.contains(l)) {
				listeners.remove(l);
			}
		}
	}
	
	/**
	 * On JSONException the fields put so far are still returned.
	 */
	private JSONObject buildClaimRequest(int campaignId, int claimId) {

		JSONObject request = new JSONObject();
		try {

			request.put("id", campaignId);
			// A claimId of 0 means none, and the key is left out of the request.
			if (claimId != 0)
				request.put("claimId", claimId);

			request.put("token", store.getString(PreferenceStore.PreferenceKey.APP_AUTH_TOKEN));
			request.put("clientAnchorTime", store.getString(PreferenceStore.PreferenceKey.CLIENT_ANCHOR_TIME));
			request.put("serverAnchorTime", store.getString(PreferenceStore.PreferenceKey.SERVER_ANCHOR_TIME));
			request.put("clientCurrentTime", System.currentTimeMillis());

			CatalogData.Content signedOffer = catalogManager.findCampaignById(campaignId, true, false);
			if (signedOffer != null) {
				CatalogData.AppInfo app = signedOffer.getFirstContentApp();
				if (app != null) {

					final Context context = com.d.core.app.ContextApplication.getContext();
					final String packageName = app.getPackageName();

					// isUnsignedApp is sent only for installed apps, and is true when the Play
					// Store signature check fails.
					if (AppUtils.isPackageInstalled(context, packageName)) {
						request.put("isUnsignedApp", AppUtils.isSignedByPlayStore(packageName, app.getSignature()) ? false : true);
					}
				}
			}

		} catch (JSONException e) {

			e.printStackTrace();
		}

		return request;
	}

	public interface RewardClaimListener {
		void onStatusChanged(boolean success, int id, int claimId, FreewayTypes.PromotionType type, boolean reparse);
	}
	
}
