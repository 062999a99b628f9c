/*
 * Dispatches messages on the initializer's handler thread by mapping msg.what, a Command ordinal,
 * back to a Command. START runs initialization with the carried request, and RELEASE clears queued
 * messages and quits the thread's looper. STOP closes the eligibility manager and then queues
 * RELEASE.
 */
package com.meltario.freewaysdk.android.web;

import android.os.Handler;
import android.os.Message;

import com.meltario.freewaysdk.android.SponsorshipStatus;
import com.meltario.freewaysdk.android.base.Command;

class HandlerCallback implements Handler.Callback {
    final SdkInitializer initializer;

	HandlerCallback(SdkInitializer initializer) {
        this.initializer = initializer;
	}

	@Override
	public boolean handleMessage(Message msg) {
		Command cmd = SdkInitializer.actions[msg.what];

		switch (cmd) {
		case START:
			SdkInitializer.StartRequest request = (SdkInitializer.StartRequest) msg.obj;
			this.initializer.initialize(
					request.appId,
					request.appKey,
					request.appSecret);
			break;
		case RELEASE:
			// Queued messages are dropped before quitting, which ends the handler thread.
			this.initializer.handler.removeCallbacksAndMessages(null);
			this.initializer.handler.getLooper().quit();
			break;
		case STOP:
			initializer.eligibilityManager.closeWithStatus((SponsorshipStatus) null);
            initializer.handler.sendEmptyMessage(Command.RELEASE.ordinal());
		default:
			break;
		}
		// Returning false lets the Handler's own handleMessage run after this callback.
		return false;
	}
}
