/*
 * Applies one reported byte count to the owner's usage JSON when the handler's executor runs it.
 * The count is added to the entry's total and to either its mobile or its WLAN field, and then all
 * stats are saved. The work runs under the usageJson lock that the refresh and duration updates
 * also use.
 */
package com.meltario.freeway.android;

import android.text.TextUtils;

import com.d.a.a.FileLogger;
import com.meltario.freeway.android.events.MetricsTracker;

import org.json.JSONException;
import org.json.JSONObject;

class UsageAccumulationTask implements Runnable {

    final SponsoredUsageHandler owner;
    final String campaignId;
    final long bytesDownloaded;
    final int appId;

    UsageAccumulationTask(SponsoredUsageHandler owner, String campaignId, long bytesDownloaded, int appId) {
        this.owner = owner;
        this.campaignId = campaignId;
        this.bytesDownloaded = bytesDownloaded;
        this.appId = appId;
    }

    @Override
    public void run() {
        FileLogger.logInfo(SponsoredUsageHandler.LOG_TAG, campaignId + " usagesAccumulationCallback: " + bytesDownloaded);
        synchronized (owner.usageJson) {
            try {
                //fall back to the app id when no campaign id is given
                final String key = TextUtils.isEmpty(campaignId) ? String.valueOf(appId) : campaignId;
                JSONObject usageObj = owner.usageJson.optJSONObject(key);
                if (usageObj == null) {
                    usageObj = new JSONObject();
                    owner.usageJson.put(key, usageObj);
                }

                long previous = usageObj.optLong(MetricsTracker.EventParam.totalSponUsage.toString());
                previous += bytesDownloaded;
                usageObj.put(MetricsTracker.EventParam.totalSponUsage.toString(), previous);

                String totalDataField;
                // The network is checked when the task runs, not when the bytes were reported; for
                // example 1000 bytes on mobile data move totals of 5000 and 3000 to 6000 and 4000.
                if (AppUtils.isMobileDataConnected()) {
                    totalDataField = SponsoredUsageHandler.UsageField.wwan_spon_usage.toString();
                } else {
                    totalDataField = SponsoredUsageHandler.UsageField.wlan_spon_usage.toString();
                }

                long totalModeDuration = usageObj.optLong(totalDataField);
                totalModeDuration += bytesDownloaded;
                usageObj.put(totalDataField, totalModeDuration);
                // Saving inside the lock means the written JSON includes this completed update.
                owner.persistStats();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }
}
