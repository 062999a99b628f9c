/*
 * Handles the result of the checker's config request. On success it passes the response to the
 * checker's eligibility, country-support and response handlers, then replaces the client config
 * params from the clientConfig object. Every outcome, whether success, failure or error, calls
 * checker.onTimerTick, so the checker's timer advances however the call ends. onFail and onError
 * return the superclass's result unchanged.
 */
package com.meltario.freeway.android;

import android.app.Activity;
import android.os.Handler;

import com.d.core.util.Injector;
import com.d.a.a.FileLogger;
import com.d.core.net.ResultListener;
import com.d.core.net.cache.CacheEntry;

import org.json.JSONObject;

class ConfigResponseHandler extends ApiCallback<JSONObject> {

	final CountrySupportChecker checker;

	ConfigResponseHandler(final CountrySupportChecker checker, final Handler uiHandler, DialogManager dialogManager, Activity activity,
			final boolean showProgress){
		super(uiHandler, dialogManager, activity, showProgress);
		this.checker = checker;
	}

	@Override
	protected void onSuccess(int statusCode,
							 CacheEntry<JSONObject> responseObj){

		super.onSuccess(statusCode, responseObj);

		logError(responseObj, statusCode, null);

		this.checker.parseEligibility(responseObj.data, false);

		checker.updateCountrySupport(responseObj.data);

		// The config update that follows passes optJSONObject's result, which is null when
		// clientConfig is absent, and updateParams turns null into an empty object, clearing all
		// stored params.
		checker.handleResponse(responseObj.data);

		//update client config params
		Injector.get(ConfigParams.class).updateParams(responseObj.data.optJSONObject("clientConfig"));

		checker.onTimerTick();

		FileLogger.logInfo(CountrySupportChecker.TAG, " On Success");
	}

	@Override
	protected boolean onFail(
			int statusCode, ResultListener.Error error,
			CacheEntry<JSONObject> responseObj) {
		//log result
		FileLogger.logInfo(CountrySupportChecker.TAG, " On Fail");
		checker.onTimerTick();

		logError(responseObj, statusCode, null);

		return super.onFail(statusCode, error, responseObj);
	}

	@Override
	protected boolean onError(int statusCode, Exception ex) {
		//log result
		FileLogger.logInfo(CountrySupportChecker.TAG, " onError: statusCode="+statusCode);

		logError(null, statusCode, ex);
		FileLogger.logException(ex);

		this.checker.onTimerTick();

		return super.onError(statusCode, ex);
	}
}
