package com.meltario.vpn.usage;

/**
 * Sent to UsageListener.onDataExhausted when a content's time or data limit is used up.
 */
public class ExhaustionEvent {

    public enum Reason {
        TIME,
        DATA
    }

    private final int uid;
    private final int contentId;
    private final int campaignId;
    private final Reason reason;

    public ExhaustionEvent(int uid, int contentId, int campaignId, Reason reason) {
        this.uid = uid;
        this.contentId = contentId;
        this.campaignId = campaignId;
        this.reason = reason;
    }

    public int getContentId() {
        return contentId;
    }

    public int getCampaignId() {
        return campaignId;
    }

    public Reason getReason() {
        return reason;
    }
}
