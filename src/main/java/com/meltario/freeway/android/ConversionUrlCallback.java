/*
 * Receives the result of a reward conversion request from RewardCompletionTracker.sendConversion
 * and feeds it back into the tracker. On success it restarts the periodic reward-status timer,
 * reports the reward to the tracker's listener and marks the reward completed. On failure or error
 * it clears the in-process flag, so a later usage check can send the conversion again. Each
 * instance is bound to one package name, which is the key it uses for every tracker lookup.
 */
package com.meltario.freeway.android;

import android.app.Activity;
import android.os.Handler;

import com.d.a.a.FileLogger;
import com.d.core.util.Injector;
import com.d.core.net.ResultListener;
import com.d.core.net.cache.CacheEntry;

import org.json.JSONException;
import org.json.JSONObject;

class ConversionUrlCallback extends ApiCallback<JSONObject> {
    final String packageName;
    final boolean sponsored;
    final RewardCompletionTracker tracker;

    ConversionUrlCallback(RewardCompletionTracker rewardCompletionTracker, Handler handler, DialogManager dialogManager,
                          Activity activity, boolean showDialog, String packageName, boolean isSponsoredReward) {
        super(handler, dialogManager, activity, showDialog);
        this.tracker = rewardCompletionTracker;
        this.packageName = packageName;
        this.sponsored = isSponsoredReward;
    }

    @Override
    protected void onSuccess(int httpResponseCode, CacheEntry<JSONObject> entry) {
        super.onSuccess(httpResponseCode, entry);
        // Restarting the timer cancels any earlier schedule, so each successful conversion begins
        // a fresh status polling cycle.
        Injector.get(RewardStatusManager.class).startTimer();
        FileLogger.logInfo(RewardCompletionTracker.TAG, "sentConversionUrlToServer: On Success: " + httpResponseCode);
        // getReward builds a new RewardInfo, and it is read before markCompleted, so the listener
        // sees the progress values before they are reset to zero.
        RewardCompletionTracker.RewardInfo rewardInfo = this.tracker.getReward(this.packageName);
        if (this.tracker.listener != null) {
            this.tracker.listener.onRewardResult(rewardInfo, this.sponsored);
        }
        try {
            this.tracker.markCompleted(this.packageName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected boolean onFail(int httpResponseCode, ResultListener.Error errorType, CacheEntry<JSONObject> entry) {
        // Clearing isConversionApiInProcess lets the next processReward pass that meets the goal
        // send the conversion again; progress counters are left untouched.
        this.tracker.markConversionFailed(this.packageName);
        FileLogger.logInfo(RewardCompletionTracker.TAG, "sentConversionUrlToServer: On Fail");
        return super.onFail(httpResponseCode, errorType, entry);
    }

    @Override
    protected boolean onError(int httpResponseCode, Exception e) {
        FileLogger.logInfo(RewardCompletionTracker.TAG, "sentConversionUrlToServer onError: statusCode=" + httpResponseCode);
        this.tracker.markConversionFailed(this.packageName);
        FileLogger.logException(e);
        return super.onError(httpResponseCode, e);
    }
}
