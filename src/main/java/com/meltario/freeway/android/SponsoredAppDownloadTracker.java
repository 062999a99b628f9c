/*
 * Keeps per-campaign download progress for sponsored apps in a JSON object persisted in
 * PreferenceStore, and later turns each record into an APP_INSTALL_INSTALLING metrics event.
 * recordDownloadProgress overwrites one campaign's entry and saves the whole object on each call;
 * sendInstallingEvents reports every saved entry and then clears the store. The single instance is
 * created when the class loads and reads the saved JSON at that moment.
 */
package com.meltario.freeway.android;

import android.text.TextUtils;

import com.d.core.util.Injector;
import com.d.a.a.FileLogger;
import com.d.a.a.LogTags;
import com.meltario.freeway.android.events.MetricsTracker;
import com.meltario.freeway.android.util.FreewayTypes;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SponsoredAppDownloadTracker {
    private static final String LOG_TAG = LogTags.formatMessage(LogTags.LogModule.SPON_LIB, SponsoredAppDownloadTracker.class.getSimpleName());
    /**
     * Created eagerly, so PreferenceStore must already be available from Injector when this class
     * is first used.
     */
    private static SponsoredAppDownloadTracker instance = new SponsoredAppDownloadTracker();
    private PreferenceStore settings;
    private boolean enabled;
    private JSONObject downloadInfo;

    /**
     * Missing, empty or unparsable saved text all start from an empty object, so downloadInfo is
     * set in every branch.
     */
    private void loadDownloadInfo() {
        String info = settings.getString(PreferenceStore.PreferenceKey.SPONSORED_APP_DOWNLOADED_INFO, true);
        if (!TextUtils.isEmpty(info)) {
            try {
                downloadInfo = new JSONObject(info);
            } catch (JSONException e) {
                downloadInfo = new JSONObject();
                e.printStackTrace();
            }
        } else {
            downloadInfo = new JSONObject();
        }
    }

    private SponsoredAppDownloadTracker() {
        this.settings = Injector.get(PreferenceStore.class);
        loadDownloadInfo();
    }

    public static SponsoredAppDownloadTracker getInstance() {
        return instance;
    }

    public void setEnabled(boolean isEnabled) {
        enabled = isEnabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void recordDownloadProgress(long bytesDownloaded, long totalBytesToDownload, String campaignId, int appId, String operatorId) {
        if (downloadInfo == null) {
            return;
        }
        // Keys are campaign ids; an existing entry is updated in place and keeps any other fields
        // it already has.
        JSONObject appInstallInfo = downloadInfo.optJSONObject(campaignId);
        if (appInstallInfo == null) {
            appInstallInfo = new JSONObject();
        }
        try {
            appInstallInfo.put("appId", appId);
            appInstallInfo.put("operatorId", operatorId);
            appInstallInfo.put("bytesDownloaded", bytesDownloaded);
            appInstallInfo.put("totalBytesToDownload", totalBytesToDownload);
            downloadInfo.put(campaignId, appInstallInfo);
            // The whole map is rewritten to storage on every progress call, so a restart sees the
            // last reported counts.
            settings.putString(PreferenceStore.PreferenceKey.SPONSORED_APP_DOWNLOADED_INFO, downloadInfo.toString(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void sendInstallingEvents() {
        if (downloadInfo == null) {
            return;
        }

        Iterator<String> campaignIds = downloadInfo.keys();
        while (campaignIds.hasNext()) {
            String campaignId = campaignIds.next();
            JSONObject appInstallInfo = downloadInfo.optJSONObject(campaignId);
            if (appInstallInfo == null) {
                continue;
            }
            // appId was saved as a number but is read back as text, so 42 becomes "42".
            String appId = appInstallInfo.optString("appId");
            String operatorId = appInstallInfo.optString("operatorId");
            long downloaded = appInstallInfo.optLong("bytesDownloaded");
            long sizeInBytes = appInstallInfo.optLong("totalBytesToDownload");
            String status = MetricsTracker.EventParam.success.toString();
            // Success needs a known, non-zero size that was fully downloaded: 1000 of 1000 bytes
            // is success, while 500 of 1000 or 0 of 0 is aborted.
            if (sizeInBytes == 0 || sizeInBytes != downloaded) {
                status = MetricsTracker.EventParam.aborted.toString();
            }
            FileLogger.logInfo(LOG_TAG, "sendAppInstallingEvents=> sending APP_INSTALL_INSTALLING for offer: " + campaignId);
            Map<String, Object> props = new HashMap<>();
            props.put(MetricsTracker.EventParam.campaignId.toString(), campaignId);
            props.put(MetricsTracker.EventParam.store.toString(), FreewayTypes.AppStore.meltario.toString());
            props.put(MetricsTracker.EventParam.operatorId.toString(), operatorId);
            props.put(MetricsTracker.EventParam.appId.toString(), appId);
            props.put(MetricsTracker.EventParam.size.toString(), downloaded);
            props.put(MetricsTracker.EventParam.status.toString(), status);
            Injector.get(MetricsTracker.class).trackEventWithProperties(MetricsTracker.EventType.APP_INSTALL_INSTALLING, props);
        }
        // Once all events are sent, the records are dropped both in memory and in storage, so the
        // next call does not report them again.
        downloadInfo = new JSONObject();
        settings.putString(PreferenceStore.PreferenceKey.SPONSORED_APP_DOWNLOADED_INFO, downloadInfo.toString(), true);
    }
}
