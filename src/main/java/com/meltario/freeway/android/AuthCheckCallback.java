package com.meltario.freeway.android;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

/**
 * Message 900 fetches country support while an auth token is stored; with no token it stops
 * polling instead.
 */
class AuthCheckCallback implements Handler.Callback {

	final CountrySupportChecker manager;

	AuthCheckCallback(final CountrySupportChecker controller){
		this.manager = controller;
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch(msg.what){
			case 900:{
				if (!TextUtils.isEmpty(this.manager.settings.getString(PreferenceStore.PreferenceKey.APP_AUTH_TOKEN, true))) {
					manager.fetchCountrySupport();
				} else {
					//stop polling
					this.manager.stopPolling();
				}
			}break;
		}
		// Returning false lets the Handler still pass the message on to its own handleMessage.
		return false;
	}
}
