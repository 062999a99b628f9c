/*
 * Handler that, on any message, asks the timer's campaign manager to refresh campaign status; each
 * tick sends one.
 */
package com.meltario.smb.backgroundtask;

import android.os.Handler;
import android.os.Message;

class RefreshHandler extends Handler {
    final RunningProcessTimer owner;
    RefreshHandler(RunningProcessTimer owner) {
        this.owner = owner;
    }
    @Override
    public void handleMessage(Message msg) {
        owner.campaignManager.refreshCampaignStatus();
    }
}
