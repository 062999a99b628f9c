/*
 * Runnable that shows an OK dialog with the captured key, value and the fixed number 527 through
 * the DialogManager, and does nothing when none was given.
 */
package com.meltario.freeway.android;

class CallbackNotifier implements Runnable{
	final BranchManager owner;
	final DialogManager dialogManager;
	final String key;
	final String value;
	CallbackNotifier(BranchManager owner, DialogManager dialogManager, String key, String value) {
		this.owner = owner;
		this.dialogManager = dialogManager;
		this.key = key;
		this.value = value;
	}

	@Override
	public void run() {
		if (dialogManager != null) {

			dialogManager.showOkDialog(key, value, 527);
		}
	}
}
