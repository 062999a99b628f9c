/*
 * Handles the outcome of a data-credit request for BranchManager. On success it logs the response,
 * reads the balance string from the response JSON and passes it, with the points captured at
 * construction, to applyRedeemedCredit. On failure or error it logs and calls reportBalance
 * instead. Every path clears owner.initStarted and defers to ApiCallback, and the failure paths
 * return whatever the superclass returns.
 */
package com.meltario.freeway.android;

import android.app.Activity;
import android.os.Handler;

import com.d.core.net.ResultListener;
import com.d.core.net.cache.CacheEntry;
import com.d.a.a.FileLogger;

import org.json.JSONObject;

/**
 * Handles the server response to a data credit request
 */
class BalanceResponseHandler extends ApiCallback<JSONObject> {
	final BranchManager owner;
	final int points;

	BalanceResponseHandler(BranchManager owner, Handler handler, DialogManager callback, Activity activity, boolean retry, int points) {
		super(handler, callback, activity, retry);
		this.owner = owner;
		this.points = points;
	}

	@Override
	protected void onSuccess(int responseCode, CacheEntry<JSONObject> response) {
		super.onSuccess(responseCode, response);
		logError(response, responseCode, null);
		FileLogger.logInfo(BranchManager.logTag, "response onSuccess:" + response);
		// The points passed on are the ones stored when this handler was created, not a value
		// taken from the response.
		String balance = response.data.optString("balance");
		FileLogger.logInfo(BranchManager.logTag, "balance from server response: " + balance);

		owner.applyRedeemedCredit(points, balance);

		owner.initStarted = false;
	}

	@Override
	protected boolean onFail(int code, ResultListener.Error error, CacheEntry<JSONObject> data) {
		FileLogger.logInfo(BranchManager.logTag, "response onFail:" + data);
		owner.initStarted = false;
		logError(data, code, null);
		// Failure and error take the same fallback: they report the current balance and then let
		// the superclass decide the return value.
		owner.reportBalance();
		return super.onFail(code, error, data);

	}

	@Override
	protected boolean onError(int statusCode, Exception error) {
		logError(null, statusCode, error);
		owner.initStarted = false;
		owner.reportBalance();
		FileLogger.logException(error);
		return super.onError(statusCode, error);

	}
}
