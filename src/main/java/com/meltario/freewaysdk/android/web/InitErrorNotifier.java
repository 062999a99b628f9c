/*
 * Runnable posted to the initializer's mainHandler by reportError. It logs the error code and the
 * time elapsed since the initializer's start time, then hands the code to the listener on the
 * mainHandler's thread.
 */
package com.meltario.freewaysdk.android.web;

import com.meltario.freewaysdk.android.ErrorCode;
import com.meltario.freewaysdk.android.utils.Logger;
import com.meltario.freewaysdk.android.utils.SdkUtils;

class InitErrorNotifier implements Runnable {
    final SdkInitializer initializer;

	final ErrorCode error; 
	
	InitErrorNotifier(SdkInitializer initializer, ErrorCode error) {
		this.initializer = initializer;
		this.error = error;
	}
	
	public void run() {
		String message = String.format(SdkUtils.decryptHexString(""), this.error);
		Logger.debugExtra(SdkInitializer.classLogTag, "", message + "");
		long now = System.currentTimeMillis();
		Logger.debugExtra(SdkInitializer.logTag, "", " " + now);
		// Elapsed milliseconds since the start time given to the SdkInitializer constructor; for
		// example, a start of 1000 and a now of 1450 log 450.
		Logger.debugExtra(SdkInitializer.logTag, "", " " + (now - SdkInitializer.startTime));
		
		this.initializer.callback.onStatusChanged(this.error);
		
		message = String.format(SdkUtils.decryptHexString(""), this.error);
		Logger.debugExtra(SdkInitializer.classLogTag, "", message + "");
	}
}
