/*
 * Runs on the main looper and turns the two NotifyEvent messages posted by UsageTracker into
 * listener callbacks. It reads the tracker's static listener list and consumedData when each
 * message is delivered, not when it was posted.
 */
package com.meltario.vpn.usage;

import android.os.Handler;
import android.os.Message;

import com.d.a.a.FileLogger;

class MainHandlerCallback implements Handler.Callback {
	final UsageTracker tracker;
	
	MainHandlerCallback(final UsageTracker tracker) {
		this.tracker = tracker;
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		// msg.what carries a NotifyEvent ordinal, so it must stay within the events array.
		switch (tracker.events[msg.what]) {
		case SEND_DATA_EXHAUSTED_INTENT:
			final Object obj = msg.obj;
			if (UsageTracker.listeners != null && UsageTracker.listeners.size() > 0) {
				for (final UsageListener listener : UsageTracker.listeners) {
					// Exhaustion events are dropped while consumedData is null or has no campaign
					// keys, for example right after clearUsageData.
					if (UsageTracker.consumedData != null && UsageTracker.consumedData.length() > 0) {
						if (obj != null) {
							listener.onDataExhausted((ExhaustionEvent) obj);
						}
					}
				}
			}
			break;

		case SEND_UPDATED_CONSUMED_DATA:
			FileLogger.logInfo(UsageTracker.tag,
							"handleMessage :: Sending data consumed map : " +
							(UsageTracker.consumedData != null ? UsageTracker.consumedData.toString() : ""));

			System.currentTimeMillis();

			if (UsageTracker.listeners != null && UsageTracker.listeners.size() > 0) {
				for (final UsageListener listener : UsageTracker.listeners) {
					if (UsageTracker.consumedData != null && UsageTracker.consumedData.length() > 0) {
						listener.onUsageUpdated(UsageTracker.consumedData);
					}
				}
			}
			break;
		default:
			return false;

		}
		return true;
	}
}
