package com.meltario.freeway.android;

/**
 * Shows an OK dialog for key and value; does nothing when no DialogManager was supplied.
 */
class CallbackNotifier implements Runnable{
	final BranchManager owner;
	final DialogManager callback;
	final String key;
	final String value;
	CallbackNotifier(BranchManager owner, DialogManager callback, String key, String value) {
		this.owner = owner;
		this.callback = callback;
		this.key = key;
		this.value = value;
	}

	@Override
	public void run() {
		if (callback != null) {

			callback.showOkDialog(key, value, 527);
		}
	}
}
