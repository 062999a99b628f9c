/*
 * Keeps referral-link and credit state around the object held in branch, persisting it through
 * PreferenceStore. start3 must run first: it injects preferences, reloads the cached link map and
 * the redeemed-credit history, and creates branch, and methods that use preferences or branch fail
 * before that. A link request checks the cache and either reports a cached link to the UrlListener
 * or asks for a new one. Credit state is a pending counter, a running total kept per phone number,
 * and a history of redemptions trimmed to 10 days. urlMap and redeemedHistory are guarded by
 * urlLock and historyLock.
 */
package com.meltario.freeway.android;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.d.a.a.LogTags;
import com.d.core.util.Injector;
import com.d.core.app.ContextApplication;
import com.meltario.freeway.android.PreferenceStore.PreferenceKey;
import com.meltario.freeway.android.catalog.WebApiRequests;
import com.meltario.freeway.android.events.MetricsTracker;
import com.meltario.freeway.android.events.MetricsTracker.EventParam;
import com.meltario.freeway.android.events.MetricsTracker.EventType;
import com.meltario.freeway.android.util.DataUnitConverter;
import com.meltario.freeway.android.util.DateTimeUtils;
import com.meltario.freeway.android.util.FreewayTypes;
import com.meltario.freeway.android.util.FreewayTypes.ReferralSource;
import com.meltario.freeway.android.util.FreewayTypes.RewardType;
import com.meltario.freeway.android.util.FreewayTypes.ShareSource;
import com.meltario.freeway.android.util.NotificationHelper;
import com.meltario.freeway.android.util.ResultCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BranchManager implements Injector.Component {

	static final String logTag = LogTags.formatMessage(LogTags.LogModule.SPON_LIB, "BranchIO");

	/**
	 * Created in start3 and used for session and credit-point calls; other calls go through the
	 * static b.a.b.e.a() accessor instead.
	 */
	b.a.b.e branch;
	PreferenceStore preferences;
	/**
	 * Lets initSession run only once through startBranchSession; it is cleared only when
	 * requestDataCredit is interrupted.
	 */
	boolean initStarted = false;
	private Context context;
	/**
	 * Set after the first initSessionFromIntent so later activities do not start the session
	 * again; resetSession clears it.
	 */
	private boolean activityHandled = false;
	private UrlListener urlListener;
	private BalanceListener balanceListener;
	private ResultCallback creditListener;
	 /**
	  * 6 x 60 x 60 x 1000 = 21,600,000 ms, the threshold for the time accumulated in
	  * checkCreditTimers.
	  */
	 private final int checkIntervalMs = 6 * 60 * 60 * 1000;// 6 hours
	/**
	 * Link cache keyed "linkType_messageId" and mirrored to BRANCH_URLS; loadUrls and clearUrls
	 * replace it wholesale, so reads and writes go through urlLock.
	 */
	private JSONObject urlMap = new JSONObject();
	private final Object urlLock = new Object();
	/**
	 * Redemption records of source, redeemedTime and dataEarned, mirrored to
	 * BRANCH_REDEEMED_CREDIT_HISTORY under historyLock.
	 */
	private JSONArray redeemedHistory = new JSONArray();
	private final Object historyLock = new Object();
	private final int historyDays = 10;
	private final long bytesPerMb = 1024 * 1024;
	/**
	 * Bound to the main looper so startSession can move session start onto the main thread from
	 * any thread.
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper());

	public BranchManager(Context context) {
		this.context = context;

	}

	/**
	 * Empty or missing stored JSON keeps the empty array from the field initializer; malformed
	 * JSON is printed and also leaves it unchanged.
	 */
	private void loadRedeemedHistory() {
		String json = preferences.getString(PreferenceKey.BRANCH_REDEEMED_CREDIT_HISTORY, true);
		try {
			if (!TextUtils.isEmpty(json))
				redeemedHistory = new JSONArray(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds the list keeping only records whose redeemedTime is within the last 10 days; a
	 * record without redeemedTime reads as 0 and is dropped. An empty list is neither rebuilt nor
	 * written.
	 */
	final void pruneRedeemedHistory() {
		synchronized (historyLock) {
			if (redeemedHistory != null && redeemedHistory.length() > 0) {
				JSONArray newHistory = new JSONArray();
				for (int i = 0; i < redeemedHistory.length(); i++) {
					JSONObject record = redeemedHistory.optJSONObject(i);
					if (record != null && record.optLong("redeemedTime") >= DateTimeUtils.daysAgoMillis(historyDays))
						newHistory.put(record);
				}

				redeemedHistory = newHistory;
				preferences.putString(PreferenceKey.BRANCH_REDEEMED_CREDIT_HISTORY, redeemedHistory.toString(), true);
			}
		}
	}

	/**
	 * Appends one record stamped with the current time, then rewrites the whole array to
	 * preferences, so each redemption serializes the full history.
	 */
	private void recordRedeemedCredit(int creditBytes) {
		try {
			if (redeemedHistory == null)
				redeemedHistory = new JSONArray();

			synchronized (historyLock) {
				JSONObject record = new JSONObject();
				record.put("source", FreewayTypes.DeepLinkProvider.BRANCH_IO.getProviderName());
				record.put("redeemedTime", System.currentTimeMillis());
				record.put("dataEarned", creditBytes);

				redeemedHistory.put(record);
				preferences.putString(PreferenceKey.BRANCH_REDEEMED_CREDIT_HISTORY, redeemedHistory.toString(), true);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns a copy made by serializing and reparsing, so callers cannot change the shared list;
	 * returns null, not an empty array, when there is no history.
	 */
	public JSONArray getRedeemedHistory() {
		JSONArray jsonArray = null;
		if (redeemedHistory != null && redeemedHistory.length() > 0)

			synchronized (historyLock) {
				try {
					jsonArray = new JSONArray(redeemedHistory.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		return jsonArray;
	}

	/**
	 * Only a non-empty value that differs, ignoring case, from the stored one replaces it, and
	 * that change also wipes every cached link, so the cache holds only links made for the current
	 * value.
	 */
	private void saveBranchUrl(String branchLink) {

		if (!TextUtils.isEmpty(branchLink) && isNewBranchUrl(branchLink)) {
			preferences.putString(PreferenceKey.MESSAGE_ID_FOR_BRANCH_URL, branchLink, true);
			clearUrls();
		}
	}

	private boolean isNewBranchUrl(String branchLink) {

		String oldLink = preferences.getString(PreferenceKey.MESSAGE_ID_FOR_BRANCH_URL, true);
		boolean newUrl = !TextUtils.isEmpty(branchLink) && !branchLink.equalsIgnoreCase(oldLink);
		return newUrl;
	}

	/**
	 * True only when the JSON from b.a.b.e.a().g() has an $identity_id key; false when the
	 * accessor or the JSON is null.
	 */
	public boolean hasIdentity() {

		boolean hasIdentity = false;
		if (b.a.b.e.a() != null) {
			JSONObject params = b.a.b.e.a().g();
			if (params != null) {
				hasIdentity = params.has("$identity_id");
			}
		}
		return hasIdentity;
	}

	/**
	 * Writes null to BRANCH_URLS and swaps in a fresh map under urlLock, so storeUrl and
	 * getStoredUrl see either the old map or the new one.
	 */
	private void clearUrls() {
		synchronized (urlLock) {
			preferences.putString(PreferenceKey.BRANCH_URLS, null, true);
			urlMap = new JSONObject();
		}
	}

	/**
	 * Stores a branch link in preferences, keyed by link type and message id.
	 */
	final void storeUrl(String linkType, String messageId, String url) {
		try {
			// This null check runs outside urlLock; the put and the full rewrite of BRANCH_URLS
			// happen together under it.
			if (urlMap == null)
				urlMap = new JSONObject();

			synchronized (urlLock) {
				// With linkType "invite" and messageId "42" the key is "invite_42".
				urlMap.put(linkType + "_" + messageId, url);
				preferences.putString(PreferenceKey.BRANCH_URLS, urlMap.toString(), true);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Restores the cache written by storeUrl; empty or malformed JSON leaves the current map in
	 * place.
	 */
	private void loadUrls() {
		String json = preferences.getString(PreferenceKey.BRANCH_URLS, true);
		try {
			if (!TextUtils.isEmpty(json))
				urlMap = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	private String getStoredUrl(String linkType, String messageId) {
		String url = null;

		if (urlMap != null)

			synchronized (urlLock) {
				// optString yields an empty string rather than null for a missing key, which
				// callers treat as absent through TextUtils.isEmpty.
				url = urlMap.optString(linkType + "_" + messageId);
			}

		return url;
	}

	/**
	 * Sets preferences and branch, so it must precede other use. Cached state loads before the
	 * static b.a.b.e.b(context) call, and branch is taken from the application context.
	 */
	@Override
	public void start3() {
		preferences = Injector.get(PreferenceStore.class);
		loadUrls();
		loadRedeemedHistory();

		b.a.b.e.b(context);
		branch = b.a.b.e.a(ContextApplication.getContext());
	}

	public void setIdentity(String identity) {

		b.a.b.e.a().a(identity);
	}

	/**
	 * Runs once until resetSession, passing the activity's intent data URI; calls from later
	 * activities are ignored.
	 */
	public void initSessionFromIntent(Activity activity) {

		if (!activityHandled) {
			branch.a(new BranchInitCallback(this), activity.getIntent().getData(), activity);

			activityHandled = true;
		}
	}

	/**
	 * Clears the link cache and activityHandled so the next initSessionFromIntent starts over.
	 */
	public void resetSession() {

		clearUrls();
		b.a.b.e.a().e();
		activityHandled = false;
	}

	public void loginWithIdentity(String identity, IdentityCallback callback) {

		b.a.b.e.a().a(identity,
				new ActionResultCallback(this, callback));
	}

	/**
	 * saveBranchUrl runs first, so a changed channel empties the cache and forces a new request.
	 * The lookup uses type and channel; on a miss a link is requested, on a hit the UrlListener
	 * gets the cached link at once.
	 */
	public void handleLinkRequest(String type, String messageId, ShareSource source, String channel) {

		saveBranchUrl(channel);
		String link = getStoredUrl(type, channel);
		if (TextUtils.isEmpty(link)) {
			// Argument order: source.name() goes in the third parameter and channel in the fourth.
			requestBranchLink(type, messageId, source.name(), channel);
		}

		else
			notifyUrlListener(type, messageId, link);
	}

	private void requestBranchLink(String type, String messageId, String channel, String url) {
		// The object gets the third argument through b(), a fixed deep-link path entry, and
		// messageId through d(); the fourth argument is added through a() only when non-empty.
		b.a.b.b.b_2 buo = new b.a.b.b.b_2().b(channel).a("$android_deeplink_path", "custom/path").d(messageId);
		if (!TextUtils.isEmpty(url))
			buo.a(url);

		// The outcome goes to StringResultCallback together with type, the fourth argument and
		// messageId.
		new b.a.a.a_2().a(context, buo,
				new StringResultCallback(this, type, url, messageId));
	}

	/**
	 * Reports the balance at once on the calling thread, then starts the session directly on the
	 * main thread or posts a ReportRunnable to it.
	 */
	public void startSession() {
		reportBalance();
		if (AppUtils.isMainThread())
			startBranchSession();
		else
		{
			mainHandler.post(new ReportRunnable(this));
		}
	}

	final void startBranchSession() {
		if (!initStarted) {
			initStarted = true;
			initSession();
		}
	}

	/**
	 * True when either the amount passed in or the stored pending credit is positive: 0 with 30
	 * stored gives true.
	 */
	final boolean hasPendingCredit(int currentCredit) {

		int pendingCredit = preferences.getInt(PreferenceKey.PENDING_BRANCH_CREDIT_TO_REDEEM, true);
		return currentCredit > 0 || pendingCredit > 0;
	}

	private void initSession() {

		branch.a(new CreditPointsCallback(this));
	}

	final void redeemBranchCredits(int cost) {
		b.a.b.e.a().a(cost,
				new RedeemCreditsCallback(this, cost));

	}

	/**
	 * Adds to the stored pending credit and returns the new sum: 20 stored plus 30 stores and
	 * returns 50.
	 */
	final int addPendingCredit(int pendingCredit) {

		pendingCredit = preferences.getInt(PreferenceKey.PENDING_BRANCH_CREDIT_TO_REDEEM, true) + pendingCredit;
		preferences.putInt(PreferenceKey.PENDING_BRANCH_CREDIT_TO_REDEEM, pendingCredit, true);
		return pendingCredit;
	}

	final void requestDataCredit(int dataMb) {
		try {

			// bytesPerMb is a long, so the product uses long arithmetic: 50 MB gives "52428800".
			String totalBytes = "" + (dataMb * bytesPerMb);
			// The handler gets the current activity's dialog manager, or null when no activity is
			// current, plus dataMb.
			WebApiRequests.promoRewardConversionCallback(new BalanceResponseHandler(this, null, BaseFreewayApplicationLib.currentActivity != null ? BaseFreewayApplicationLib.currentActivity.dialogManager : null, BaseFreewayApplicationLib.currentActivity, true, dataMb), ReferralSource.BRANCH_IO.name(), totalBytes,
					new WebApiRequests.RequestOptions(preferences, true, false), true);
		} catch (InterruptedException e) {

			// Clearing the flag lets a later startSession try again; the balance is re-reported so
			// listeners see the unchanged total.
			initStarted = false;
			reportBalance();
			e.printStackTrace();
		}
	}

	/**
	 * Pending credit is reset to 0 first, and the new total is saved before reportBalance and
	 * reportCreditEarned, which both read it back. A stored total of 100 with redeemedMb 25 stores
	 * 125, records 25 in history and reports "125".
	 */
	void applyRedeemedCredit(int redeemedMb, String balance) {

		int redeemedBranchCredit = 0;
		preferences.putInt(PreferenceKey.PENDING_BRANCH_CREDIT_TO_REDEEM, redeemedBranchCredit, true);

		int totalRedeemed = getTotalRedeemed();
		totalRedeemed += redeemedMb;
		recordRedeemedCredit(redeemedMb);
		preferences.putInt(getCreditKey(), totalRedeemed, true);
		reportBalance();
		reportCreditEarned(redeemedMb);
		preferences.putString(PreferenceKey.BALANCE, balance, true);
		notifyCreditRedeemed();

		showRewardMessage(redeemedMb);
	}

	/**
	 * Joins country code, phone number and the metric name, so each phone number keeps its own
	 * running total.
	 */
	private String getCreditKey() {
		String key = preferences.getString(PreferenceKey.COUNTRY_CODE, true)
				+ preferences.getString(PreferenceKey.PHONE_NUMBER, true) + FreewayTypes.CreditMetric.TOTAL_BRANCH_REDEEMED_CREDIT.toString();
		return key;
	}

	private int getTotalRedeemed() {
		// A missing entry reads as the default "0".
		int totalRedeemed = preferences.getInt(getCreditKey(), "" + 0, true);
		return totalRedeemed;
	}

	/**
	 * The MB amount becomes bytes through DataUnitConverter and is passed with the stored data
	 * rate to AppUtils.convertUnitToBytes; a zero amount skips this and reports 0. totalAmount is
	 * read back from preferences.
	 */
	private void reportCreditEarned(int approvedBranchCredit) {
		double creditGained = 0;
		if (approvedBranchCredit != 0) {
			String dataRate = preferences.getString(PreferenceKey.DATA_RATE, true);
			double bytes = AppUtils.convertUnitToBytes(dataRate,DataUnitConverter.bytesPerMegabyte()* approvedBranchCredit);
			creditGained = bytes;

		}
		MetricsTracker tracker = Injector.get(MetricsTracker.class);
		Map<String, Object> properties = new HashMap<>();
		properties.put(EventParam.type.toString(), RewardType.REFERAL.toString());
		properties.put(EventParam.amount.toString(), creditGained);
		properties.put(EventParam.totalAmount.toString(), getTotalRedeemed());

		tracker.trackEventWithProperties(EventType.CREDITS_EARNED, properties);
	}

	/**
	 * Accumulates elapsed time; starts a credit check every 6 hours and a
	 * history cleanup every 10 days.
	 */
	public void checkCreditTimers(int elapsedInterval) {

		// Example: 21,000,000 stored plus 600,000 reaches 21,600,000, so the counter resets to 0
		// and a SyncThread starts; below the threshold the sum is stored for the next call.
		int time = preferences.getInt(PreferenceKey.CHECK_BRANCH_CREDIT_TIME, true) + elapsedInterval;
		boolean run = time >= checkIntervalMs;
		preferences.putInt(PreferenceKey.CHECK_BRANCH_CREDIT_TIME, run ? 0 : time, true);
		if (run)
			new SyncThread(this).start();

		time = preferences.getInt(PreferenceKey.KEEP_BRANCH_HISTORY_TIME, true) + elapsedInterval;
		// 10 x 86,400,000 = 864,000,000 ms, which still fits in an int.
		run = time >= (historyDays * 86400000);
		preferences.putInt(PreferenceKey.KEEP_BRANCH_HISTORY_TIME, run ? 0 : time, true);
		if (run)
			new RefreshThread(this).start();
	}

	/**
	 * Holds a single listener; setting another replaces it.
	 */
	public void setUrlListener(UrlListener urlListener) {
		this.urlListener = urlListener;
	}

	public void clearUrlListener() {
		this.urlListener = null;
	}

	/**
	 * Dropped when no listener is set; nothing is queued for later.
	 */
	final void notifyUrlListener(String type, String messageId, String deepLinkUrl) {
		if (urlListener != null)
			urlListener.onUrlStored(type, messageId, deepLinkUrl);
	}

	public void setBalanceListener(BalanceListener balanceListener) {

		this.balanceListener = balanceListener;
	}

	public void setCreditListener(ResultCallback listener) {
		this.creditListener = listener;
	}

	public void clearCreditListener() {
		this.creditListener = null;
	}

	/**
	 * Sends the stored total redeemed as a string; does nothing without a listener.
	 */
	public void reportBalance() {
		if (balanceListener != null) {
			int totalRedeemed = getTotalRedeemed();
			balanceListener.onBalanceChanged(String.valueOf(totalRedeemed));
		}
	}

	public void notifyCreditRedeemed() {
		if (creditListener != null)
			creditListener.onResult(ReferralSource.BRANCH_IO);
	}

	public void showRewardMessage(int approvedCredit) {

		// Zero or negative amounts show nothing.
		if (approvedCredit > 0) {
			String message = String.format(AppUtils.getStringResource(R.string.earn_reward_on_share_completion_message), approvedCredit);
			String title = AppUtils.getStringResource(R.string.dialog_fisrt_time_register_bonus_message_title);
			// In the background a system notification is posted; in the foreground a dialog is
			// built for the current activity and given to CallbackNotifier on that activity's UI
			// thread.
			boolean inBackground = !AppUtils.isAppForegroundLegacy(context, AppUtils.getPackageNameStatic());
			if (inBackground)   // don't show in foreground, callback will handle that
				NotificationHelper.showNotification(context, AppUtils.getAppIconResId(), title, message, "com.meltario.sponsered.open.freeway.category_freeway_2.0.roamfree", true);
			else {
				DialogManager dialog = BaseFreewayApplicationLib.getInstance().createDialog(BaseFreewayApplicationLib.currentActivity);
				BaseFreewayApplicationLib.currentActivity.runOnUiThread(new CallbackNotifier(this, dialog, title, message));
			}
		}
	}

	/**
	 * Receives the stored total redeemed credit as a string from reportBalance.
	 */
	public interface BalanceListener {

		public void onBalanceChanged(String balance);
	}

	/**
	 * Receives a link from handleLinkRequest when it is already cached, and from
	 * notifyUrlListener.
	 */
	public interface UrlListener {

		public void onUrlStored(String linkType, String messageId, String deepLinkUrl);
	}

	/**
	 * Gets the outcome of loginWithIdentity through ActionResultCallback.
	 */
	public interface IdentityCallback {

		public void onIdentityResult(boolean success);
	}

}
