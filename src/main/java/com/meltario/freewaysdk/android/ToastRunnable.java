/*
 * Shows a short toast with the given message on the application context when posted to a Handler;
 * the owner reference is stored but not used by run.
 */
package com.meltario.freewaysdk.android;

import android.widget.Toast;

import com.d.core.app.ContextApplication;

class ToastRunnable implements Runnable {
	final VerizonEligibilityProcessor owner;

	final String message;

	ToastRunnable(VerizonEligibilityProcessor owner,
			final String message) {
		this.owner = owner;
		this.message = message;

	}

	@Override
	public void run() {
		Toast.makeText(ContextApplication.getContext(),
				message, Toast.LENGTH_SHORT).show();
	}

}
