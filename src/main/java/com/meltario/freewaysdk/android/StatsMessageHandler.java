/*
 * Handler callback that starts or stops statistics collection on a StatsManager according to each
 * message's action.
 */
package com.meltario.freewaysdk.android;

import android.os.Handler;
import android.os.Message;

class StatsMessageHandler implements Handler.Callback {
    final StatsManager statsManager;

    StatsMessageHandler(StatsManager statsManager) {
        this.statsManager = statsManager;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // msg.what indexes StatsManager.actionTypes, so it must be a valid index or the lookup
        // throws ArrayIndexOutOfBoundsException.
        switch(StatsManager.actionTypes[msg.what]) {

            case START_STATS_COLLECTION:

                // Initialize statistics uploader if it is not enabled yet
                if(!statsManager.enabled) {
                    statsManager.enabled = true;
                    statsManager.uploader.start();
                }

                // Runs on every start, so a repeated start only marks the manager active again.
                statsManager.setActive(true);
                break;

            case STOP_STATS_COLLECTION:
                statsManager.setActive(false);
                statsManager.stopServiceNative();
                statsManager.enabled = false;
                // Passes true only when arg1 is 1; any other value passes false.
                statsManager.uploader.stop(msg.arg1 == 1);
                break;
        }

        // Returning true tells Handler the message is consumed, so its own handleMessage is not
        // called.
        return true;
    }
}
