/*
 * Handler callback that, on message 900, asks the checker to fetch country support while a stored
 * auth token is non-empty, and stops the checker's polling once the token is empty.
 */
package com.meltario.freeway.android;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

class AuthCheckCallback implements Handler.Callback {

	final CountrySupportChecker checker;

	AuthCheckCallback(final CountrySupportChecker checker){
		this.checker = checker;
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch(msg.what){
			case 900:{
				if (!TextUtils.isEmpty(this.checker.settings.getString(PreferenceStore.PreferenceKey.APP_AUTH_TOKEN, true))) {
					checker.fetchCountrySupport();
				} else {
					//stop polling
					this.checker.stopPolling();
				}
			}break;
		}
		// Returning false lets the Handler's own handleMessage run as well.
		return false;
	}
}
