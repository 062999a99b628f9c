package com.meltario.freewaysdk.android.utils;

/**
 * Campaign and content an app's traffic is counted against; the native layer asks for it per uid.
 */
public class AppInfo {

    private final int campaignId;
    private final int contentId;

    public AppInfo(int campaignId, int contentId) {
        this.campaignId = campaignId;
        this.contentId = contentId;
    }

    public int getCampaignId() {
        return campaignId;
    }

    public int getContentId() {
        return contentId;
    }
}
