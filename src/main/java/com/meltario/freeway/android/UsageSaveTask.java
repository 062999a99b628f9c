package com.meltario.freeway.android;

import com.d.core.app.ContextApplication;
import com.d.a.a.ConnectivityUtil;
import com.d.a.a.FileLogger;
import com.meltario.freeway.android.util.DateTimeUtils;
import com.meltario.vpn.control.VpnFacade;
import com.meltario.vpn.control.VpnState;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Folds the per-app byte-counter change since the last sample into the stored usage for key. The
 * work runs under owner.lock, and uploadInProgress is cleared when it ends.
 */
class UsageSaveTask implements Runnable {

    final String key;
    final NonSponsoredStats owner;

    UsageSaveTask(NonSponsoredStats owner, String key)
    {
        this.owner = owner;
        this.key = key;
    }

    @Override
    public void run()
    {
        synchronized(owner.lock)
        {
            // If key has no usage entry, nothing is read or written, but uploadInProgress is still
            // cleared at the end.
            Object usage = owner.activeStats.optJSONObject(key);
            if(usage != null)
    
                try
                {
                    String updatedTime = DateTimeUtils.getCurrentTimeInUtc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", false);
                    Object usageItem;
                    // The connection state picks the wwan or wlan bucket, so the whole delta since
                    // the last sample goes to whichever network is active now.
                    boolean wwanMode = ConnectivityUtil.getConnectionState(ContextApplication.getContext()).isMetered();
        
                    // stats[0] holds transmitted bytes and stats[1] received bytes. They are
                    // compared with previousTxByte and previousRxByte.
                    long stats[] = AppUtils.getUidTxRxBytes(AppUtils.getAppUid(key), owner.networkStatsManager,owner.telephonyManager);
        
                    long previousTxBytes = ((JSONObject) (usage)).optLong(NonSponsoredStats.UsageKey.previousTxByte.toString());
                    long previousRxBytes = ((JSONObject) (usage)).optLong(NonSponsoredStats.UsageKey.previousRxByte.toString());
        
                    usageItem = ((JSONObject) (usage)).optJSONObject((wwanMode?
                        NonSponsoredStats.UsageKey.wwan:NonSponsoredStats.UsageKey.wlan).toString());
                    // The bucket is created on first use so the reads below always find an object.
                    // Missing counters read as 0.
                    if(usageItem == null)
                    {
                        usageItem = new JSONObject();
                        ((JSONObject) (usage)).put((wwanMode?
                            NonSponsoredStats.UsageKey.wwan:NonSponsoredStats.UsageKey.wlan).toString(), usageItem);
                    }
                    long usageTxByte = ((JSONObject) (usageItem)).optLong(NonSponsoredStats.UsageKey.uplinkBytes.toString());
                    long usageRxByte = ((JSONObject) (usageItem)).optLong(NonSponsoredStats.UsageKey.downlinkBytes.toString());
                    long previousTotal = previousTxBytes + previousRxBytes;
                    FileLogger.logInfo(NonSponsoredStats.TAG, (new StringBuilder()).append("previousTotalBytes bytes: ").append(previousTotal).append("  currentTotalBytes bytes: ").append(stats[0] + stats[1]).append(" isWwan: ").append(wwanMode).toString());
                    FileLogger.logInfo(NonSponsoredStats.TAG, (new StringBuilder()).append("cached usageTxByte: ").append(usageTxByte).append(" cached usageRxByte: ").append(usageRxByte).toString());
                    // With no baseline (previousTotal 0), no delta is added; only the baseline is
                    // stored below. If the counter grew, the difference is added: previous
                    // 1000/4000 and now 1500/4600 adds 500/600. If it shrank, the counter was
                    // reset and the full current values are added.
                    if(previousTotal == 0L)
                    {
                        if(usageTxByte == 0L)
                            usageTxByte = 0L;
                        if(usageRxByte == 0L)
                            usageRxByte = 0L;
                    } else
                    if(stats[0] + stats[1] >= previousTotal)
                    {
                        usageTxByte += stats[0] - previousTxBytes;
                        usageRxByte += stats[1] - previousRxBytes;
                    } else
                    {
                        usageTxByte += stats[0];
                        usageRxByte += stats[1];
                    }
                    // Usage is saved and recorded only when free-data mode is off, the campaign is
                    // inactive, or the VPN is not connected. Otherwise the delta is dropped.
                    if(!((JSONObject) (usage)).optBoolean(NonSponsoredStats.CampaignKey.isFreedataModeOn.toString()) || !((JSONObject) (usage)).optBoolean(NonSponsoredStats.CampaignKey.isActive.toString()) || VpnFacade.getConnectionState() != VpnState.CONNECTED)
                    {
                        FileLogger.logInfo(NonSponsoredStats.TAG, (new StringBuilder()).append("saving usageTxByte: ").append(usageTxByte).append(" saving usageRxByte: ").append(usageRxByte).toString());
                        ((JSONObject) (usageItem)).put(NonSponsoredStats.UsageKey.uplinkBytes.toString(), usageTxByte);
                        ((JSONObject) (usageItem)).put(NonSponsoredStats.UsageKey.downlinkBytes.toString(), usageRxByte);
                        ((JSONObject) (usage)).put(NonSponsoredStats.UsageKey.timestamp.toString(), updatedTime);
                        owner.recordUsage(key, usageTxByte, usageRxByte, wwanMode, ((JSONObject) (usage)).optInt(NonSponsoredStats.CampaignKey.campaignId.toString()), ((JSONObject) (usage)).optInt(NonSponsoredStats.CampaignKey.contentId.toString()));
                    }
                    ((JSONObject) (usage)).put(NonSponsoredStats.UsageKey.previousTxByte.toString(), stats[0]);
                    ((JSONObject) (usage)).put(NonSponsoredStats.UsageKey.previousRxByte.toString(), stats[1]);
                    // The baseline is updated before this in every branch, so the next run counts
                    // only traffic after this sample.
                    owner.saveStats();
                    // The first run only starts the upload clock. Later runs flush once
                    // uploadIntervalMs has passed since the last flush.
                    if(owner.lastUploadTime == 0L)
                    {
                        owner.lastUploadTime = System.currentTimeMillis();
                    } else
                    if(System.currentTimeMillis() - owner.lastUploadTime >= owner.uploadIntervalMs)
                    {
                        owner.lastUploadTime = System.currentTimeMillis();
                        owner.flushStats();
                    }
                }
                catch(JSONException e)
                {
                    e.printStackTrace();
                }
        }
        // Cleared in every case, including a missing entry or a JSON failure.
        owner.uploadInProgress = false;
    }
}
