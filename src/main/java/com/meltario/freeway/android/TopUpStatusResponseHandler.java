/*
 * Turns a top-up status reply into a call to the catalog manager's onTopupStatusChanged for the
 * polled id. On success the balance is stored and the first top-up's status is passed on, with a
 * completion time only for completed top-ups. On fail or error, an empty status and an error
 * marker are passed with no time.
 */
package com.meltario.freeway.android;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;

import com.d.a.a.FileLogger;
import com.d.core.net.ResultListener;
import com.d.core.net.cache.CacheEntry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class TopUpStatusResponseHandler extends ApiCallback<JSONObject> {
	final TopUpStatusManager manager;
	final int topupId;

	TopUpStatusResponseHandler(TopUpStatusManager manager, Handler handler, DialogManager dialogManager, Activity activity, boolean showProgress, int topupId) {
		super(handler, dialogManager, activity, showProgress);
		this.manager = manager;
		this.topupId = topupId;
	}

	@Override
	protected void onSuccess(int statusCode, CacheEntry<JSONObject> jsonCacheEntry) {
		super.onSuccess(statusCode, jsonCacheEntry);
		FileLogger.logInfo(TopUpStatusManager.TAG, "getTopupStatus: On Success");
		// optString yields an empty string when balance is missing, so the stored balance then
		// becomes empty.
		manager.settings.putString(PreferenceStore.PreferenceKey.BALANCE, jsonCacheEntry.data.optString("balance"), true);
		logError(jsonCacheEntry, statusCode, null);
		if (jsonCacheEntry.data.has("topups")) {
			JSONArray topups = jsonCacheEntry.data.optJSONArray("topups");
			if (topups != null) {
				JSONObject topup = null;
				try {
					// Only the first entry counts; an empty array makes getJSONObject throw, which
					// is caught below, and nothing is reported.
					topup = topups.getJSONObject(0);
					if (topup != null) {
						String topupStatus = topup.optString("status");
						String timeStamp = null;
						// Status matching ignores case. For a completed top-up completedOn is
						// used, falling back to redeemedOn when it is empty; any other status
						// passes a null time.
						if (topupStatus.equalsIgnoreCase(TopUpStatusManager.TopUpStatus.COMPLETED.toString())) {
							timeStamp = topup.optString("completedOn");
							if (TextUtils.isEmpty(timeStamp)) {
								timeStamp = topup.optString("redeemedOn");
							}
						}
						manager.catalogManager.onTopupStatusChanged(topupId, topupStatus, "", timeStamp);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

	}

	@Override
	protected boolean onFail(int statusCode, ResultListener.Error error, CacheEntry<JSONObject> jsonCacheEntry) {
		FileLogger.logInfo(TopUpStatusManager.TAG, "Topup Id On Fail requestTopupStatus" + topupId);
		FileLogger.logInfo(TopUpStatusManager.TAG, "getTopupStatus: On Fail");
		logError(jsonCacheEntry, statusCode, null);
		manager.catalogManager.onTopupStatusChanged(topupId, "", "FailOrError", null);
		return super.onFail(statusCode, error, jsonCacheEntry);
	}

	@Override
	protected boolean onError(int statusCode, Exception error) {
		FileLogger.logInfo(TopUpStatusManager.TAG, "getTopupStatus onError: statusCode=" + statusCode);
		logError(null, statusCode, error);
		FileLogger.logException(error);
		manager.catalogManager.onTopupStatusChanged(topupId, "", "FailorError", null);
		return super.onError(statusCode, error);
	}
}
