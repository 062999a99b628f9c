package com.meltario.freeway.android;

/**
 *  Starts the Branch session of the owner
 */
class ReportRunnable implements Runnable {
	final BranchManager owner;
	ReportRunnable(BranchManager owner) {
		this.owner = owner;
	}

	/**
	 * Defers startBranchSession to whichever thread or handler runs this object.
	 */
	public void run() {
		owner.startBranchSession();
	}
}
