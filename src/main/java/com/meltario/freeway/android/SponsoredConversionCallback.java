/*
 * Handles the server reply to a sponsored conversion request for one campaign and package,
 * reporting back to the owning SponsorRewardCompletionTracker. Every outcome first clears the
 * campaign's state on the owner. Success then calls removeFailedCampaign and tells the owner's
 * listener, while failure and error call handleFailedCampaign instead. conversionSource and
 * notifyUser are passed unchanged to those owner methods.
 */
package com.meltario.freeway.android;

import android.app.Activity;
import android.os.Handler;

import com.d.a.a.FileLogger;
import com.d.core.net.ResultListener;
import com.d.core.net.cache.CacheEntry;
import com.meltario.freeway.android.catalog.CatalogData;

import org.json.JSONObject;

class SponsoredConversionCallback extends ApiCallback<JSONObject> {
    final String packageName;
    final SponsorRewardCompletionTracker.RetryableCampaign conversionSource;
    final boolean notifyUser;
    final CatalogData.Content campaign;
    final SponsorRewardCompletionTracker owner;

    SponsoredConversionCallback(SponsorRewardCompletionTracker owner, Handler callbackHandler, DialogManager progressInfo, Activity progressView, boolean suppressIntermediateError, String packageName, CatalogData.Content campaign, SponsorRewardCompletionTracker.RetryableCampaign conversionSource, boolean notifyUser) {
        super(callbackHandler, progressInfo, progressView, suppressIntermediateError);
        this.owner = owner;
        this.packageName = packageName;
        this.campaign = campaign;
        this.conversionSource = conversionSource;
        this.notifyUser = notifyUser;
    }

    @Override
    protected void onSuccess(final int status, final CacheEntry<JSONObject> data) {
        // The base class handles the result before the owner is updated; in onFail and onError the
        // base call comes last and its return value is passed on.
        super.onSuccess(status, data);
        FileLogger.logInfo(SponsorRewardCompletionTracker.TAG, "sentConversionUrlToServer: On Success: " + status + ", packageName: " + packageName + ", campaign: " + campaign.getId());
        owner.removeCampaignState(campaign);
        owner.removeFailedCampaign(conversionSource, notifyUser);
        // The listener is optional and is skipped when null.
        if (owner.listener != null) {
            owner.listener.onCampaignCompleted(campaign);
        }

    }

    @Override
    protected boolean onFail(final int status, final ResultListener.Error error, final CacheEntry<JSONObject> data) {
        FileLogger.logInfo(SponsorRewardCompletionTracker.TAG, "sentConversionUrlToServer: On Fail, packageName: " + packageName + ", campaign: " + campaign.getId());
        owner.removeCampaignState(campaign);
        owner.handleFailedCampaign(conversionSource, notifyUser);
        return super.onFail(status, error, data);
    }

    @Override
    protected boolean onError(final int status, final Exception exception) {
        FileLogger.logInfo(SponsorRewardCompletionTracker.TAG, "sentConversionUrlToServer onError: statusCode=" + status + ", packageName: " + packageName + ", campaign: " + campaign.getId());
        FileLogger.logException(exception);
        owner.removeCampaignState(campaign);
        owner.handleFailedCampaign(conversionSource, notifyUser);
        return super.onError(status, exception);
    }
}
