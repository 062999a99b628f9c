/*
 * One-shot task scheduled by ScheduledMessenger.scheduleOnce; it posts message 900 to the handler,
 * so the message is handled on the handler's thread.
 */
package com.meltario.freeway.android;

import android.os.Handler;

import java.util.concurrent.Callable;

class DelayedMessageTask implements Callable {

    final ScheduledMessenger messenger;

    final Handler handler;

    DelayedMessageTask(ScheduledMessenger messenger, Handler handler) {
        this.messenger = messenger;
        this.handler = handler;
    }

    @Override
    public Object call() {
        return sendDelayedMessage();
    }

    /**
     * Sends message 900 to the specified handler unless the thread was interrupted.
     */
    public Void sendDelayedMessage() {
        // Thread.interrupted also clears the flag; an interrupted run posts nothing and still
        // returns null.
        if (!Thread.interrupted()) {
            handler.obtainMessage(900).sendToTarget();
        }
        return null;
    }
}
