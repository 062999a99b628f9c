/*
 * Repeating task scheduled by ScheduledMessenger.schedulePeriodic; each run posts message 900 to
 * the handler, with no interrupt check.
 */
package com.meltario.freeway.android;

import android.os.Handler;

class PeriodicMessageTask implements Runnable {

    final ScheduledMessenger messenger;

    final Handler handler;

    PeriodicMessageTask(ScheduledMessenger messenger, Handler handler) {
        this.messenger = messenger;
        this.handler = handler;
    }

    @Override
    public void run() {
        // same message code as the one time task
        handler.obtainMessage(900).sendToTarget();
    }
}
