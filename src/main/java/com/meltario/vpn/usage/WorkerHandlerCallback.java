/*
 * Runs on UsageTracker's worker thread and maps msg.what to a Command. UPDATE_USAGE hands the
 * UsageMessage in msg.obj to updateUsage, SHUTDOWN drops pending messages and quits the looper,
 * and other commands return false.
 */
package com.meltario.vpn.usage;

import android.os.Handler;
import android.os.Message;

class WorkerHandlerCallback implements Handler.Callback {
	final UsageTracker tracker;
	
	WorkerHandlerCallback(final UsageTracker tracker) {
		this.tracker = tracker;
	}
	
	@Override
	public boolean handleMessage (final Message msg) {
		switch (UsageTracker.commands[msg.what]) {
		case UPDATE_USAGE:
			final Object obj = msg.obj;
			if (obj != null) {
				final UsageTracker.UsageMessage m = (UsageTracker.UsageMessage) obj;
				tracker.updateUsage(m.uid, m.bytesAccumulated);
			}
			break;
		case SHUTDOWN:
			tracker.workerHandler.removeCallbacksAndMessages(null);
			tracker.workerThread.quit();
			break;
		default:
			return false;
		}
		
		return true;
	}
}
