/*
 * Tracks data and time usage of sponsored catalog content and raises heads-up notifications when
 * configured percentage thresholds are crossed. Catalog refreshes enter through updateCampaigns,
 * which runs the time checks, then the data checks, then updates the single data pass. Usage
 * callbacks from CatalogManager arrive through onProgress, which handles only the 100 percent
 * case. The data pass total, its consumption and its notified thresholds live in memory only.
 * Per-campaign records (highest data percent, lowest time-left percent) are lazily loaded from
 * preferences as JSON and saved back, and every notification goes through
 * showNotificationWithData, which formats remaining data, builds the message and sends it.
 */
package com.meltario.freeway.android;

import android.text.TextUtils;

import com.d.core.util.Injector;
import com.d.a.a.FileLogger;
import com.d.a.a.LogTags;
import com.meltario.freeway.android.PreferenceStore.PreferenceKey;
import com.meltario.freeway.android.catalog.CatalogData;
import com.meltario.freeway.android.util.CaseFormatter;
import com.meltario.freeway.android.util.DataUnitConverter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The constructor registers each instance as a CatalogManager progress listener; callers obtain
 * the single instance through getInstance.
 */
public class DataPassNotificationTracker implements CatalogManager.ProgressListener {

	private static final String TAG = LogTags.formatMessage(LogTags.LogModule.SPON_LIB, "DataAndTimeNotificationTracker");
	private static volatile DataPassNotificationTracker instance = null;
	private CatalogData.Content currentDataPass;
	/**
	 * Byte limit of the tracked data pass; 0 means none is tracked yet, so the next update adopts
	 * the catalog value as is.
	 */
	private long dataPassTotal;
	/**
	 * Bytes consumed on the data pass, with the same 0 meaning; updates only raise it until a
	 * reset.
	 */
	private long consumedData;
	/**
	 * Threshold percents already notified for the current data pass; cleared when the pass grows
	 * or is reset so those thresholds can fire again.
	 */
	private Set<Integer> dataNotifiedIds;
	/**
	 * Ids of pending, claimed, unlocked campaigns, kept in memory only so that a later lock can
	 * clear their time record.
	 */
	private Set<Integer> timeNotifiedIds;
	private List<Object> pendingNotifications = new ArrayList<>();
	private PreferenceStore settings = Injector.get(PreferenceStore.class);
	private CatalogManager notificationManager = Injector.get(CatalogManager.class);

	private ConfigParams clientConfig = Injector.get(ConfigParams.class);
	/**
	 * Campaign id to the highest data percent notified; reloaded from preferences whenever empty.
	 */
	private Map<Integer, Integer> dataNotifiedPercents;
	/**
	 * Campaign id to the lowest time-left percent notified, loaded the same way from the time key.
	 */
	private Map<Integer, Integer> timeNotifiedPercents;
	private MeltarioNotificationHandler notificationSender = Injector.get(MeltarioNotificationHandler.class);

	/**
	 * Data thresholds, refreshed from config on each data pass update and read by
	 * showDataPassNotification.
	 */
	private List<Integer> dataThresholds;
	private List<Integer> timeThresholds;//Not in use now
	private FreewaySdkManager sdkManager =  Injector.get(FreewaySdkManager.class);

	/**
	 * Private Constructor(Singleton)
	 */
	private DataPassNotificationTracker() {
		// Registering here means onProgress receives callbacks as soon as the singleton exists.
		notificationManager.addProgressListener(this);
		dataNotifiedIds = new HashSet<>();
		timeNotifiedIds = new HashSet<>();
		dataNotifiedPercents = new HashMap<>(1);
		timeNotifiedPercents = new HashMap<>(1);
		dataThresholds = new ArrayList<>();
		timeThresholds = new ArrayList<>();//Not in use now
	}

	public static DataPassNotificationTracker getInstance() {
		// Double-checked locking: the volatile field lets the second null check inside the lock
		// see a fully built instance, so only one tracker is created.
		if (instance == null) {
			synchronized (DataPassNotificationTracker.class) {
				if (instance == null)
					instance = new DataPassNotificationTracker();
			}
		}
		return instance;
	}



	/**
	 * Time and data checks run only for a non-empty catalog, but the data pass is updated on every
	 * call, which lets a null pass clear the tracked totals.
	 */
	public void updateCampaigns(List<CatalogData.Content> catalog, CatalogData.Content dataPass) {
		if(catalog!=null && catalog.size()>0){
			checkAllNotifications(catalog);
		}
		updateDataPassCampaign( dataPass);
	}

	public void updateDataPassCampaign(CatalogData.Content dataPass) {
		if (dataPass == null) {
			if (dataPassTotal > 0)
				resetDatapassData(0, 0);
			return;
		}
		// The reward preference defaults to true when unset; with it off or without eligibility
		// the call changes nothing.
		if (settings.getBoolean(PreferenceKey.IS_SPONSORED_DATAPASS_REWARD_ACTIVE, true) && sdkManager.isEligibleForSponsorship()) {

			currentDataPass = dataPass;
			long currentDataPassAvailable = currentDataPass.getUsageLimitBytes();
			// 11111 identifies the data pass entry
			long currentDatapassConsumedData = currentDataPass.getUsageForTarget(11111);
			dataThresholds = AppUtils.getNotificationPercentages( clientConfig, true);

			boolean isExhaustedNow = false;
			FileLogger.logInfo(TAG, "/****************Update DataPass Data***********************/" + "\n mDataPassTotal available :: " + dataPassTotal + "\n mTotalConsumedData :: " + consumedData
					+ "\n currentDataPassAvailable from catalog :: " + currentDataPassAvailable + "\n currentDatapassConsumedData from catalog :: " + currentDatapassConsumedData);

			// A shrinking limit or a falling consumed count means the pass was replaced or
			// renewed, so the update is flagged as exhaustion and the tracker resets after
			// notifying; a growing limit keeps tracking but clears the notified thresholds.
			if (dataPassTotal == 0) {
				dataPassTotal = currentDataPassAvailable;
			} else {
				if (currentDataPassAvailable > dataPassTotal) {
					dataPassTotal = currentDataPassAvailable;
					dataNotifiedIds.clear();
				} else if (currentDataPassAvailable < dataPassTotal) {
					isExhaustedNow = true;
				}

			}

			// Example with a 1000-byte pass: stored 300, catalog reports 500, so the stored value
			// becomes 500 and usage is 50 percent. A lower report leaves the stored value in place
			// for the exhaustion formula and flags a reset.
			if (consumedData == 0) {
				consumedData = currentDatapassConsumedData;
			} else {
				if (currentDatapassConsumedData > consumedData) {
					consumedData = currentDatapassConsumedData;
				} else if (currentDatapassConsumedData < consumedData) {
					isExhaustedNow = true;
				}

			}

			showDataPassNotification(dataPass, isExhaustedNow, currentDataPassAvailable, currentDatapassConsumedData);
		}
	}

	/**
	 * Sets the tracked total and consumption and forgets notified thresholds; called with 0, 0 to
	 * stop tracking and with the new catalog values after exhaustion.
	 */
	public void resetDatapassData(long newDataPassTotal, long newConsumedData) {
		FileLogger.logInfo(TAG, "resetDatapassAvailableData :: Resetting values with :: " + "\n old DataPassTotal ::   " + dataPassTotal + "\n new DataPassTotal :: " + newDataPassTotal + "\n old Consumed Data :: " + consumedData + "\n new Consumed Data :: " + newConsumedData);

		dataPassTotal = newDataPassTotal;
		consumedData = newConsumedData;
		dataNotifiedIds.clear();

	}


	@Override
	public void onProgress(CatalogData.Content content, int usagePercenatge) {
		List<Integer> notificationPercenatges = AppUtils.getNotificationPercentages(clientConfig , true);
		// Acts only when usage reached 100, 100 is among the configured data thresholds and the
		// user is eligible.
		if (usagePercenatge >= 100 && notificationPercenatges.contains(100) && sdkManager.isEligibleForSponsorship()) {
			// The data pass branch needs the preference on and the first app to carry the data
			// pass id; anything else, including the data pass with the preference off, is handled
			// by the else branch as a regular campaign.
			if (settings.getBoolean(PreferenceKey.IS_SPONSORED_DATAPASS_REWARD_ACTIVE, true) && content.getApps().get(0).getId() == 11111) {
				// Matching limits confirm the callback concerns the pass currently tracked. The
				// notified set is keyed by the reported percent, so 100 and 101 count as separate
				// entries.
				if (content.getUsageLimitBytes() == dataPassTotal) {
					FileLogger.logInfo(TAG, "onDataConsumed :: campaign.getUsage() :: " + content.getUsageLimitBytes() + " mDataPassTotal :: " + dataPassTotal);
					if (dataNotifiedIds.add(usagePercenatge)) {
						showNotification(content, true, true);
					}
				}
			} else {
				// Bonus content is skipped; the per-campaign record at 100 keeps this to one
				// notification, and isLocked is passed as the data-notification flag.
				if(!content.isBonus() && shouldSendDataNotification(content.getId() , 100 , true)){
					showNotification(content, true, content.isLocked());
				}
			}
		}
	}

	/**
	 * Notifies only the highest threshold reached and not yet notified; on exhaustion it then
	 * adopts the new catalog values, so later updates compare against the new pass.
	 */
	private void showDataPassNotification(CatalogData.Content campaign, boolean isExhausted, final long newTotalDataPassAmount, final long newConsumptionAmount) {
		int usageOverTotalAllocation = computePercentageUsed(isExhausted, newTotalDataPassAmount, newConsumptionAmount);
		int threshold = -1;
		// Nothing fires below the first threshold, so the list is read as ascending.
		if (dataThresholds.size() > 0 && usageOverTotalAllocation >= dataThresholds.get(0)) {
			threshold = findThresholdToNotify(usageOverTotalAllocation, dataThresholds);
			if (threshold > 0 && (dataNotifiedIds.add(threshold))) {
				FileLogger.logInfo(TAG, "going to show notification for original percent :: " + usageOverTotalAllocation);
				FileLogger.logInfo(TAG, "going to show notification for modified percent :: " + threshold);
				showNotificationWithData(campaign, false, true, true, threshold, 0);
			}
		}

		// The reset must come after the percent is computed, because the exhaustion formula still
		// needs the old total.
		if (isExhausted)
			resetDatapassData(newTotalDataPassAmount, newConsumptionAmount);
	}


	/**
	 * Float division with an int cast truncates, so 999 of 1000 gives 99. A zero total yields NaN
	 * or Infinity, which the cast turns into 0 or Integer.MAX_VALUE.
	 */
	private int computePercentageUsed(boolean isExhausted, final long newTotalDataPassAmount, final long newConsumptionAmount) {
		int usageOverTotalAllocation;
		if (isExhausted) { // this check for data expiration
			// On exhaustion, bytes that vanished from the limit count as used: old total 1000, new
			// total 400 and new consumption 100 give (600 + 100) / 1000 = 70 percent.
			usageOverTotalAllocation = (int) (((float) ((dataPassTotal - newTotalDataPassAmount) + newConsumptionAmount)) / ((float) dataPassTotal) * 100);
			FileLogger.logInfo(TAG, "getPercentageUsed :: before reset******************** :: percent :: " + usageOverTotalAllocation + "\n old DataPassTotal ::   " + dataPassTotal + "\n new DataPassTotal :: " + newTotalDataPassAmount + "\n old Consumed Data :: " + consumedData + "\n new Consumed Data :: " + newConsumptionAmount);
		} else
			usageOverTotalAllocation = (int) (((float) consumedData) / ((float) dataPassTotal) * 100);
		return usageOverTotalAllocation;
	}



	/**
	 * Counts how many leading thresholds the usage has reached and takes the last of them. With
	 * 50, 80, 100 and usage 85 the index ends at 1, so 80 is returned unless it is already in
	 * dataNotifiedIds. Returns 0 when no threshold is reached or the chosen one was already
	 * notified; lower thresholds passed over are never reported.
	 */
	private int findThresholdToNotify(int usageOverTotalAllocation, List<Integer> orderedThresholds) {
		int thresholdIndex = -1;
		// finding valid threshold for current usage
		for (Integer threshold : orderedThresholds) {
			if (usageOverTotalAllocation >= threshold)
				thresholdIndex++;
			else
				break;
		}

		if (thresholdIndex > -1) {
			int modifiedPercent = orderedThresholds.get(thresholdIndex);
			if (usageOverTotalAllocation >= modifiedPercent && !dataNotifiedIds.contains(modifiedPercent)) {
				return modifiedPercent;
			}
		}
		return 0;
	}


	/**
	 * Expects a number and a unit separated by one space. The number is formatted with at most one
	 * decimal and joined to the unit without the space, so "12.34 MB" becomes "12.3MB" and "5.0
	 * GB" becomes "5GB". Fewer than two parts, or a non-numeric first part, throws.
	 */
	private String roundRemainingData(String remainingData){
		String remainingDataArray[] = remainingData.split(" ");
		float remainingDataFloat = Float.valueOf(remainingDataArray[0]);
		DecimalFormat decimalFormat = new DecimalFormat("#.#");
		decimalFormat.setDecimalSeparatorAlwaysShown(false);
		remainingDataArray[0] = decimalFormat.format(remainingDataFloat);
		return remainingDataArray[0] + remainingDataArray[1];
	}
	/**
	 * Exhaustion path from onProgress: always shows remaining data and uses percent 100.
	 */
	private void showNotification(CatalogData.Content content, boolean isExhausted, boolean isDataNotification) {
		showNotificationWithData(content, isExhausted, isDataNotification, true, 100,0);
	}


	private void showNotificationWithData(CatalogData.Content content, boolean isExhausted, boolean isDataNotification, boolean shouldShowRemainingData, int modifiedPercent, int unclaimedOfferCount) {
		// -1 stays only when no remaining amount is shown, which is the time-based summary.
		long remainingData = -1L;
		// Bonus data notifications take remaining bytes from the tracked pass (0 once exhausted);
		// any other notification that shows data uses the campaign's own limit minus its total
		// usage.
		if (isDataNotification && content.isBonus()) {
			remainingData = isExhausted ? 0 : dataPassTotal - consumedData;
		}else if(shouldShowRemainingData){
			remainingData = content.getUsageLimitBytes() - content.getTotalUsageBytes();
		}

		String remainingDataStr = null;
		if(shouldShowRemainingData){
			DataUnitConverter.FormattedSize remainingDataWithUnit = DataUnitConverter.toReadableSize(remainingData, " ",true,false,CaseFormatter.CaseMode.NO_FORMATTING);
			FileLogger.logInfo(TAG, "going to show notification  with remaining data :: " + remainingDataWithUnit.getValue());
			remainingDataStr = roundRemainingData(remainingDataWithUnit.getValue());
			FileLogger.logInfo(TAG, "going to show notification  with round off data :: " + remainingDataStr);
		}

		String notificationMessage = buildNotificationMessage(content, isExhausted, shouldShowRemainingData, isDataNotification, remainingDataStr , modifiedPercent , unclaimedOfferCount);
		sendNotification(content, modifiedPercent, notificationMessage);
	}

	/**
	 * Passes the same text for both text arguments and always uses the heads-up style.
	 */
	public void sendNotification(CatalogData.Content content,int modifiedPercent ,String notificationMessage) {
		notificationSender.showNotification(content, modifiedPercent, notificationMessage, notificationMessage, MeltarioNotificationHandler.NotificationStyle.HEADS_UP_NOTIFICATION);
	}

	/**
	 * Picks a string resource by three flags. Without remaining data, it is the expiry summary
	 * with the unclaimed count. Data notifications pick the bonus (data pass) or single-app
	 * wording, and other notifications name the web offer by title or the first content app. The
	 * single-app forms read getApps().get(0), so those campaigns need at least one app.
	 */
	private String buildNotificationMessage(CatalogData.Content content, boolean isExhausted, boolean shouldShowRemainingData, boolean isDataNotification, String remainingDataStr, int modifiedPercent, int unclaimedOfferCount ) {
		String notificationMessage;

		FileLogger.logInfo(TAG, "getNotificationMessage::Data remaining = " + remainingDataStr);
		if (shouldShowRemainingData) {
			if (isDataNotification) {
				if (isExhausted) {
					notificationMessage = content.isBonus()
							? String.format(AppUtils.getStringResource(R.string.data_pass_exhaust_message), AppUtils.getStringResource(R.string.app_name))
							: String.format(AppUtils.getStringResource(R.string.single_app_data_pass_exhaust_message), content.getApps().get(0).getName(), AppUtils.getStringResource(R.string.app_name));
				} else {
					 notificationMessage =  content.isBonus()
							? String.format(AppUtils.getStringResource(R.string.data_pass_threshold_message), remainingDataStr)
							: String.format(AppUtils.getStringResource(R.string.single_app_data_pass_threshold_message), remainingDataStr, content.getApps().get(0).getName());
				}

			} else {
				if (isExhausted) {
					notificationMessage = String.format(AppUtils.getStringResource(R.string.sponsored_app_data_exhaust_message), (content.isWebOffer()) ? content.getTitle() : content.getFirstContentApp().getName(), AppUtils.getStringResource(R.string.app_name));
				} else {
					 notificationMessage =  String.format(AppUtils.getStringResource(R.string.sponsored_app_data_threshold_message), remainingDataStr, (content.isWebOffer()) ? content.getTitle() : content.getFirstContentApp().getName());
				}
			}
	 } else {
		 	notificationMessage = String.format( AppUtils.getStringResource(R.string.expiry_offer_notification_message_text), unclaimedOfferCount);
		}
		return notificationMessage;
	}

	/**
	 * Time checks run before data checks, and both need a non-empty list.
	 */
	public void checkAllNotifications(List<CatalogData.Content> campaigns) {
		if(campaigns!=null && campaigns.size()>0) {
			checkTimeNotifications(campaigns);
			checkDataThresholds(campaigns);
		}
	}

	private void checkTimeNotifications(List<CatalogData.Content> campaigns) {
		List<Integer> orderedThresholds = AppUtils.getNotificationPercentages( clientConfig , false);

		List<CatalogData.Content> offersToNotify;
		if (sdkManager.isEligibleForSponsorship() && orderedThresholds.size() > 0 && campaigns != null && campaigns.size() > 0 ) {
			offersToNotify = collectTimeNotifications(campaigns, orderedThresholds);
			// All time hits are folded into one notification for the first collected offer, with
			// the number of collected entries as the unclaimed count.
			if (offersToNotify.size() > 0)
				showNotificationWithData(offersToNotify.get(0),false, false,false,0,offersToNotify.size());
		}

	}


	private void checkDataThresholds(List<CatalogData.Content> campaigns) {
		List<Integer> orderedThresholds = AppUtils.getNotificationPercentages(clientConfig,true);

		if (sdkManager.isEligibleForSponsorship() && orderedThresholds.size() > 0 && campaigns != null && campaigns.size() > 0 ) {
			// Data notifications are shown inside collectDataNotifications itself, so its returned
			// list is not needed here.
			collectDataNotifications(campaigns, orderedThresholds);
		}
	}

	private List<CatalogData.Content> collectDataNotifications(List<CatalogData.Content> campaigns, List<Integer> thresholds) {
		List<CatalogData.Content> offersToNotify = new ArrayList<>();
		Map<Integer, Integer> alreadySoredNotificationMap = new HashMap<>();
		for (CatalogData.Content campaign : campaigns) {
			// Skips in-app offers, rewards not pending, bonus content and offers without a byte limit
			// (-1).
			if (!campaign.isInAppOffer() && !(campaign.isReward() && !campaign.isPending()) && !campaign.isBonus() && campaign.getUsageLimitBytes() > -1) {
				int campaignUsage = computeDataPercentUsed(campaign);
				if (campaignUsage > 0) {
					// Example with no record, usage 85 and thresholds 50, 80, 100: 50 is sent and
					// recorded, then 80 beats 50 and is sent too, so one pass can send several
					// notifications; 100 is not reached.
					for (int threshold : thresholds) {
						if (campaignUsage >= threshold) {
							int campaignId = campaign.getId();
							if (shouldSendDataNotification( campaign.getId() , threshold , true)) {
								offersToNotify.add(campaign);
								// campaign.isLocked() is passed as the data-notification flag.
								showNotificationWithData(campaign, false, campaign.isLocked(), true, threshold, 0);
								FileLogger.logInfo(TAG, "Data Notification-Send for campaign Id ::" + campaign.getId() + " for percentage :: " + threshold+"%");
							}

							// The map ends with the last reached threshold in list order, and that
							// value is what gets saved.
							alreadySoredNotificationMap.put(campaignId, threshold);
						}
					}
				}
			}

		}
		// Saves only campaigns that reached a threshold in this pass; an empty map leaves
		// preferences untouched.
		saveNotificationState(alreadySoredNotificationMap, true);
		return offersToNotify;
	}


	private List<CatalogData.Content> collectTimeNotifications(List<CatalogData.Content> campaigns, List<Integer> thresholds) {
		List<CatalogData.Content> offersToNotify = new ArrayList<>();
		Map<Integer, Integer> alreadySoredNotificationMap = new HashMap<>();
		for (CatalogData.Content campaign : campaigns) {
			if (!campaign.isInAppOffer() && !(campaign.isReward() && !campaign.isPending()) && (campaign.getEndTime() > -1)) {
				int campaignUsage = computeTimePercentUsed(campaign);
				if (campaignUsage > 0) {
					for (int threshold : thresholds) {
						// Time percents are time left, so thresholds are reached from above: usage
						// at or below a threshold counts.
						if (campaignUsage <= threshold) {
							int campaignId = campaign.getId();
							// With thresholds 10, 25, 50 and 20 percent left, 25 is sent and
							// recorded first, then 50 is rejected because 25 is lower. At 8
							// percent left, 10 beats 25 and sends again.
							if (shouldSendTimeNotification( campaign, threshold , false)) {
								offersToNotify.add(campaign);
								FileLogger.logInfo(TAG, "Time Notification-Send for ::" + threshold+"%");
							}

							// Keeps the lowest matched threshold per campaign for saving.
							if (!alreadySoredNotificationMap.containsKey(campaignId) || alreadySoredNotificationMap.get(campaignId) > threshold)
								alreadySoredNotificationMap.put(campaignId, threshold);
						}
					}
				}
			}
		}
		saveNotificationState(alreadySoredNotificationMap, false);

		return offersToNotify;
	}

	/**
	 * Gives the percentage of time left: (end - now) / (end - start) * 100. For example, start 0,
	 * end 1000 and now 750 give 25. Start is the expiring time for pending rewards, otherwise the
	 * claimed time.
	 */
	private int computeTimePercentUsed(CatalogData.Content campaign) {
		int campaignUsage = 0;
		long endTime = campaign.getEndTime();
		if (endTime > -1) {
			long startTime = campaign.isPending()?campaign.getExpiringTime():campaign.getClaimedTime();
			// The current time comes from a stored server-time preference. Once that time passes
			// the end, the result is negative and the caller's > 0 check skips the campaign. Equal
			// start and end divide by zero, which the cast turns into 0 or an extreme int.
			campaignUsage = (int) (((float) ((endTime - settings.getLong(PreferenceKey.CURRENT_SERVER_TIME, true)))) / ((float) ((endTime - startTime))) * 100);
		}
		return campaignUsage;
	}

	/**
	 * Example: 300 bytes used of a 1000-byte limit gives 30. A limit of -1 gives 0, and a zero
	 * limit gives NaN or Infinity, cast to 0 or Integer.MAX_VALUE.
	 */
	private int computeDataPercentUsed(CatalogData.Content campaign) {
		return  campaign.getUsageLimitBytes() > -1  ? (int) (((float) campaign.getUsedBytes()) / ((float) campaign.getUsageLimitBytes()) * 100) : 0;
	}

	private boolean shouldSendTimeNotification(CatalogData.Content content,int percent , boolean isForDataBased) {
		/* removes the entry of a tracked campaign that has become locked */
		updateSentNotificationState(content);
		// An empty map is reloaded from the time preference (isForDataBased is false on this
		// path); a non-empty one is the live state.
		timeNotifiedPercents = timeNotifiedPercents == null || timeNotifiedPercents.size() == 0 ? loadNotificationState( isForDataBased) : timeNotifiedPercents;
		boolean isNotificationSendForIt;
		// Records the percent and returns true when no lower one is recorded, so a campaign
		// notifies once per lower threshold it reaches.
		if ( timeNotifiedPercents.get(content.getId()) == null || (timeNotifiedPercents.get(content.getId()) > percent)) {
			timeNotifiedPercents.put(content.getId(), percent);
			FileLogger.logInfo(TAG, "isNotificationSendForTimeUsagePercent for campaignId  :: " + content.getId() + " false");
			isNotificationSendForIt = true;
		} else {
			isNotificationSendForIt = false;
		}
		return isNotificationSendForIt;
	}


	private boolean shouldSendDataNotification(int campaignId, int percent , boolean isForDataBased) {
		boolean isNotificationSendForIt;
		// Same lazy load, here from the data preference.
		dataNotifiedPercents = (dataNotifiedPercents == null || dataNotifiedPercents.size() == 0 ) ? loadNotificationState( isForDataBased) : dataNotifiedPercents;
		// Records and returns true only for a percent above the recorded one; an equal or lower
		// percent returns false.
		if ((dataNotifiedPercents.get(campaignId) == null) || (dataNotifiedPercents.get(campaignId) < percent)) {
			dataNotifiedPercents.put(campaignId, percent);
			isNotificationSendForIt = true;
			FileLogger.logInfo(TAG, "shouldSendNotificationForDataConsumePercent for campaignId  :: " + campaignId + " => true");
		} else {
			isNotificationSendForIt = false;
		}

		return isNotificationSendForIt;
	}

	private void updateSentNotificationState(CatalogData.Content campaign) {
		/* remembers unlocked campaigns; once such a campaign is locked its time entry is dropped so it can be notified again */
		if (timeNotifiedPercents != null && timeNotifiedPercents.size() > 0) {
			int campaignId = campaign.getId();
			// Only pending, claimed, unlocked campaigns are remembered; timeNotifiedIds lives in
			// memory, so this link is lost when the process restarts.
			if (campaign.isPending() && campaign.isClaimed() && !campaign.isLocked() &&  timeNotifiedIds!=null && !timeNotifiedIds.contains(campaignId)) {
				timeNotifiedIds.add(campaignId);
			}

			// Dropping the record lets the next time check treat the campaign as never notified.
			if (campaign.isPending() && campaign.isLocked() && removeExpiredCampaign(campaignId)) {
				timeNotifiedPercents.remove(campaign.getId());
			}
		}
	}

	/**
	 * Returns true only when the id was tracked, removing it so the drop happens once per
	 * remembered unlock.
	 */
	private boolean removeExpiredCampaign(int campaignId){
		boolean flag = false;
		if (timeNotifiedIds!=null && timeNotifiedIds.size() > 0 && timeNotifiedIds.contains(campaignId)) {
			timeNotifiedIds.remove(campaignId);
			flag = true;
		}
		return flag;
	}

	private void saveNotificationState(Map<Integer, Integer> alreadySoredNotificationMap, boolean isForDataBased) {
		if (alreadySoredNotificationMap != null && alreadySoredNotificationMap.size() > 0) {
			// Builds an array of one-key objects mapping id to percent, both as strings, for
			// example [{"12":"80"},{"15":"50"}]; an entry that fails is skipped.
			JSONArray allReadySendNotificationArray = new JSONArray();
			for (Map.Entry<Integer, Integer> entrySet : alreadySoredNotificationMap.entrySet()) {
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put(entrySet.getKey().toString(), entrySet.getValue().toString());
					allReadySendNotificationArray.put(jsonObject);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			FileLogger.logInfo(TAG, "saveNotificationWithPercentInPrefrence :: " + allReadySendNotificationArray.toString());
			// Data and time records go under separate keys.
			if(isForDataBased)
				settings.putString( PreferenceKey.DATA_BASED_NOTIFICATION_IDS , allReadySendNotificationArray.toString() , true );
			else
				settings.putString( PreferenceKey.TIME_BASED_NOTIFICATION_IDS , allReadySendNotificationArray.toString() , true );
		}
	}

	private Map<Integer, Integer> loadNotificationState(boolean loadForDataBased) {
		Map<Integer, Integer> alreadySoredNotificationMap = new HashMap<>();
		String allReadySendNotification = loadForDataBased ? settings.getString( PreferenceKey.DATA_BASED_NOTIFICATION_IDS , true ) : settings.getString( PreferenceKey.TIME_BASED_NOTIFICATION_IDS , true );
		/* Parsing all notified offers, so that not to send multiple notification on same percentage again */
		if (!TextUtils.isEmpty(allReadySendNotification)) {
			try {
				JSONArray allReadySendNotificationArray = new JSONArray(allReadySendNotification);

				if (allReadySendNotificationArray.length() > 0) {
					for (int i = 0; i < allReadySendNotificationArray.length(); i++) {
						JSONObject jsonObject = allReadySendNotificationArray.optJSONObject(i);
						if (jsonObject != null) {
							Iterator<String> iter = jsonObject.keys();
							while (iter.hasNext()) {
								String key = iter.next();
								// Values go through toString before parsing, matching the string
								// form that saveNotificationState writes. Array items that are not
								// objects are skipped, and text that does not parse as an array
								// yields an empty map.
								int value = Integer.parseInt(jsonObject.get(key).toString());
								alreadySoredNotificationMap.put(Integer.parseInt(key), value);
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		FileLogger.logInfo(TAG, "getAllReadySendNotificationList :: savedOfferList :: " + alreadySoredNotificationMap.toString());
		return alreadySoredNotificationMap;
	}

	public void clearAll() {

		resetDatapassData(0,0);

		dataNotifiedPercents.clear();
		timeNotifiedPercents.clear();
		timeNotifiedIds.clear();
		// Writing null to both keys makes the next lazy load start empty; the threshold list
		// itself is kept.
		settings.putString( PreferenceKey.DATA_BASED_NOTIFICATION_IDS,null,true);
		settings.putString( PreferenceKey.TIME_BASED_NOTIFICATION_IDS,null,true);
	}
}
