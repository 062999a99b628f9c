package com.meltario.freeway.android;

class AdsDisplayRunnable implements Runnable {
	final AdsLoadRunnable parent;
	AdsDisplayRunnable(AdsLoadRunnable parent) {
		this.parent = parent;
	}

	public void run() {
		// Runs on the campaign store's handler once the lists are built.
		if (parent.callback != null) {
			parent.ads.stateHolder.setValue(parent.callback);
		}

		if (parent.ads.eventListener != null) {
			parent.ads.eventListener.onCampaignsLoaded(parent.placement);
		}
	}
}
