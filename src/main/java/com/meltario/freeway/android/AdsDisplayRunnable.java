/*
 * Second half of a catalog load, posted by AdsLoadRunnable to the campaign store's handler. It
 * publishes the captured state when one exists, then tells the event listener which placement
 * finished.
 */
package com.meltario.freeway.android;

class AdsDisplayRunnable implements Runnable {
	final AdsLoadRunnable parent;
	AdsDisplayRunnable(AdsLoadRunnable parent) {
		this.parent = parent;
	}

	public void run() {
		if (parent.state != null) {
			parent.catalogManager.stateHolder.setValue(parent.state);
		}

		if (parent.catalogManager.eventListener != null) {
			parent.catalogManager.eventListener.onCampaignsLoaded(parent.placement);
		}
	}
}
