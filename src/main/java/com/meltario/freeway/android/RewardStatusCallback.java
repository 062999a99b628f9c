/*
 * Handles a reward-status response. On success, the base handling runs first and the JSON body is
 * then handed to the catalog manager held by RewardStatusManager. Failures and exceptions are
 * logged and recorded through logError before the base class's result is returned.
 */
package com.meltario.freeway.android;

import android.app.Activity;
import android.os.Handler;

import com.d.core.net.ResultListener;
import com.d.core.net.cache.CacheEntry;
import com.d.a.a.FileLogger;

import org.json.JSONObject;

class RewardStatusCallback extends ApiCallback<JSONObject> {

    final RewardStatusManager rewardProvider;

    RewardStatusCallback(
            RewardStatusManager rewardProvider,
            Handler handler,
            DialogManager dialogManager,
            Activity activity,
            boolean withDialog) {
        super(handler, dialogManager, activity, withDialog);
        this.rewardProvider = rewardProvider;
    }

    @Override
    protected void onSuccess(int statusCode, CacheEntry<JSONObject> result) {
        super.onSuccess(statusCode, result);
        // Runs after super.onSuccess, so any base handling of the response is done before the
        // catalog's reward status changes.
        rewardProvider.catalogManager.updateRewardStatus(result.data);
        logError(result, statusCode, null);
        FileLogger.logInfo(RewardStatusManager.TAG, "getRewardStatus: On Success");
    }

    @Override
    protected boolean onFail(int errorCode, ResultListener.Error error, CacheEntry<JSONObject> result) {
        FileLogger.logInfo(RewardStatusManager.TAG, "getRewardStatus: On Fail");
        logError(result, errorCode, null);
        return super.onFail(errorCode, error, result);
    }

    @Override
    protected boolean onError(int statusCode, Exception ex) {
        FileLogger.logInfo(RewardStatusManager.TAG, "getRewardStatus onError: statusCode=" + statusCode);
        logError(null, statusCode, ex);
        // Besides the status line, the exception itself goes to FileLogger before the base class
        // decides the return value.
        FileLogger.logException(ex);
        return super.onError(statusCode, ex);
    }
}
