/*
 * Turns the eligibility manager's initialization result into SDK state. The error path marks the
 * SDK uninitialized and closes the eligibility manager, while the success path marks it
 * initialized. Both paths set sdkInitiated, ask the initializer thread to release, and report a
 * code to the listener through reportError.
 */
package com.meltario.freewaysdk.android.web;

import com.meltario.freewaysdk.android.EligibilityManager;
import com.meltario.freewaysdk.android.ErrorCode;
import com.meltario.freewaysdk.android.SponsorshipStatus;
import com.meltario.freewaysdk.android.base.Command;
import com.meltario.freewaysdk.android.base.SdkState;

class EligibilityCallback implements EligibilityManager.InitializationCallback {
	final SdkInitializer initializer;

	EligibilityCallback(SdkInitializer initializer) {
		this.initializer = initializer;
	}

	@Override
	public void onInitializationError(ErrorCode errorCode) {
		SdkState.setState(SdkState.SdkStateValue.UNIITIALIZED);
		// Set before releasing, so a later cancel on the future returned by start no longer sends
		// STOP.
		this.initializer.sdkInitiated = true;
		this.initializer.eligibilityManager.closeWithStatus((SponsorshipStatus) null);
		this.initializer.handler.sendMessage(this.initializer.handler.obtainMessage(Command.RELEASE.ordinal()));
		this.initializer.reportError(errorCode);
	}

	@Override
	public void onInitialized() {
		this.initializer.sdkInitiated = true;
		SdkState.setState(SdkState.SdkStateValue.INITIALIZED);
		this.initializer.handler.sendMessage(this.initializer.handler.obtainMessage(Command.RELEASE.ordinal()));
		this.initializer.reportError(ErrorCode.NONE);
	}

}
