/*
 * Immutable per-app session entry holding the content and campaign ids with the time window and
 * data limit that UsageTracker checks usage against.
 */
package com.meltario.vpn.usage;

public class UsageRecord {
    private final int contentId;
    private final long startTime;
    /**
     * -1 means no end time; UsageTracker skips the time check then.
     */
    private final long endTime;
    /**
     * -1 means no data limit.
     */
    private final long dataLimit;
    private final int campaignId;

    /**
     * campaignId comes second here, before the times, unlike the field order.
     */
    public UsageRecord(int contentId, int campaignId, long startTime, long endTime, long dataLimit) {
        this.contentId = contentId;
        this.startTime = startTime;
        this.endTime = endTime;
        this.dataLimit = dataLimit;
        this.campaignId = campaignId;
    }

    public int getContentId() {
        return contentId;
    }

    public int getCampaignId() {
        return campaignId;
    }

    /** When the campaign started for this app (the app's install time for the VPN rules). */
    public long getInstallTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public long getDataLimit() {
        return dataLimit;
    }
}
