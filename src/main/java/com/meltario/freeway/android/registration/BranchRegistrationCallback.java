/*
 * Handles the result of BranchManager.loginWithIdentity during registration and sends a one-time
 * registration event named after the user's country. It keeps the registration response and the
 * preference store it reads and writes.
 */
package com.meltario.freeway.android.registration;

import com.d.a.a.FileLogger;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.BranchManager;
import com.meltario.freeway.android.PreferenceStore;
import com.meltario.freeway.android.PreferenceStore.PreferenceKey;
import com.meltario.freeway.android.util.CaseFormatter;
import com.meltario.freeway.android.util.CaseFormatter.CaseMode;

import org.json.JSONObject;

class BranchRegistrationCallback implements BranchManager.IdentityCallback {

	final JSONObject response;
	final RegistrationResponseHandler registrationHandler;
	final BranchManager branchManager;
	final PreferenceStore preferences;
	
	BranchRegistrationCallback(RegistrationResponseHandler registrationHandler, JSONObject response, PreferenceStore preferences, BranchManager branchManager) {
		
		this.registrationHandler = registrationHandler;
		this.response = response;
		this.preferences = preferences;
		this.branchManager = branchManager;
	}
	
	@Override
	public void onIdentityResult(boolean success) {
		
		// Needs a successful login, isNewUser in the response, and no parallel space;
		// BRANCH_REGISTER_EVENT_SENT is set before the event goes out.
		if (success && response.optBoolean("isNewUser") && !AppUtils.isRunningInParallelSpace()) {
			preferences.putBoolean(PreferenceKey.BRANCH_REGISTER_EVENT_SENT, true, true);
			
			// The event name is the fixed prefix followed by the stored country name formatted
			// with CaseMode.UPPER_CASE; it is passed to setIdentity.
			String registerEvent = "FREEWAY_REGISRATION_" + CaseFormatter.format(
					preferences.getString(PreferenceKey.COUNTRY_NAME, true), CaseMode.UPPER_CASE);
			FileLogger.logInfo(RegistrationResponseHandler.logTag, "sending register event to branch: " + registerEvent);
			branchManager.setIdentity(registerEvent);
		}
	}

}
