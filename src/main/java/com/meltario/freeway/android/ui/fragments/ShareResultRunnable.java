/*
 * Carries a share result onto the UI thread: the "link" field holds the label and "text" holds the
 * URL, in handleShareResult's argument order.
 */
package com.meltario.freeway.android.ui.fragments;

class ShareResultRunnable implements Runnable {
	final ReferralShareFragment fragment;
	final String packageName;
	final String link;
	final String text;

	ShareResultRunnable(ReferralShareFragment fragment, String packageName, String link, String text) {
		this.fragment = fragment;
		this.packageName = packageName;
		this.link = link;
		this.text = text;
	}

	@Override
	public void run() {
		fragment.handleShareResult(packageName, link, text);
	}
}
