/*
 * Runs each scheduled status poll: it reads the pending top-up id and the auth token from
 * preferences, then either stops polling or requests that top-up's status.
 */
package com.meltario.freeway.android;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

class TopUpStatusHandlerCallback implements Handler.Callback{

	final TopUpStatusManager manager;

	TopUpStatusHandlerCallback(TopUpStatusManager manager) {
		this.manager = manager;
	}


	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			case 900:
				int topupId = manager.settings.getInt(PreferenceStore.PreferenceKey.PENDING_TOPUP_ID_FOR_EVENT, true);
				if (TextUtils.isEmpty(manager.settings.getString(PreferenceStore.PreferenceKey.APP_AUTH_TOKEN, true))
						|| topupId == 0) {
					manager.stopPolling();
				} else {
					manager.requestTopupStatus(topupId);
				}
				break;
		}
		// Returning false lets the Handler still run its own handleMessage after this callback.
		return false;
	}
}
