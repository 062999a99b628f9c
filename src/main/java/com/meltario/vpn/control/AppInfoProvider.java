/*
 * Answers native lookups of a uid with a campaign id and a content id. It tries, in order, the uid
 * returned by VpnSettings.getAttemptCount(), then the port map together with the id map, then the
 * stored offer session record.
 */
package com.meltario.vpn.control;

import com.d.a.a.FileLogger;
import com.meltario.freewaysdk.android.NativeDataSink;
import com.meltario.freewaysdk.android.utils.AppInfo;
import com.meltario.vpn.eligibility.VpnSettings;
import com.meltario.vpn.usage.UsageRecord;

import java.util.Map;

final class AppInfoProvider implements NativeDataSink.AppInfoCallback {

    @Override
    public AppInfo lookupAppInfo(int i) {

        // Both ids stay -1 when no branch assigns them, so an unmapped uid with no offer record
        // yields AppInfo(-1, -1).
        int contentId = -1;
        int campaignId = -1;

        FileLogger.logInfo(VpnFacade.TAG, "getAppInfo:: uid = " + i
            + ", App uid: " + VpnSettings.getAttemptCount());

        // The uid equal to getAttemptCount() takes getCurrentMax() as its campaign and
        // getCurrentMin() as its content.
        if (i == VpnSettings.getAttemptCount()) {

            campaignId = VpnSettings.getCurrentMax();
            contentId = VpnSettings.getCurrentMin();
        } else {

            Map<Integer, Integer> map = VpnSettings.getPortMap();
            Map<Integer, Integer> idMap = VpnSettings.getIdMap();

            if (map != null && map.containsKey(i)) {

                contentId = map.get(i);

                // The campaign is looked up by content id, not by uid. For example, uid 10123
                // mapped to content 7 takes idMap.get(7), and the campaign stays -1 when 7 is
                // absent.
                if (idMap != null && idMap.containsKey(contentId)) {
                    campaignId = idMap.get(contentId);
                }

            } else {
                UsageRecord usageRecord = null;
                Map<String, UsageRecord> sessionMap = VpnSettings.getSessionMap();

                // Reached only for uids missing from the port map; the record under this key
                // supplies both ids together.
                if (sessionMap != null && sessionMap.containsKey("com.freeway.datapass.offer")) {

                    usageRecord = sessionMap.get("com.freeway.datapass.offer");
                }

                if (usageRecord != null) {

                    contentId = usageRecord.getContentId();
                    campaignId = usageRecord.getCampaignId();
                }
            }
        }

        FileLogger.logInfo(VpnFacade.TAG, "getAppInfo:: contentId = " + contentId
            +",campaignId: " + campaignId);

        return new AppInfo(campaignId, contentId);
    }
}
