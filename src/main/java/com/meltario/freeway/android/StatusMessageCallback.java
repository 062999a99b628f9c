/*
 * Handles the periodic messages from RewardStatusManager's scheduler. On message 900 it sends a
 * status request only when an auth token is stored and active sponsored ids exist; otherwise it
 * stops the timer, so polling ends once there is nothing to report.
 */
package com.meltario.freeway.android;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.meltario.freeway.android.PreferenceStore.PreferenceKey;

class StatusMessageCallback implements Handler.Callback {
    final RewardStatusManager manager;

    StatusMessageCallback(RewardStatusManager rewardStatusManager) {
        this.manager = rewardStatusManager;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 900:
                String sponsoredIds = this.manager.catalogManager.getActiveSponsoredIds();
                if (!TextUtils.isEmpty(this.manager.rewardStore.getString(PreferenceKey.APP_AUTH_TOKEN, true)) && !TextUtils.isEmpty(sponsoredIds)) {
                    this.manager.sendStatus(sponsoredIds);
                    break;
                } else {
                    this.manager.stopTimer();
                    break;
                }
        }
        // Returning false lets the Handler's own handleMessage run as well.
        return false;
    }
}
