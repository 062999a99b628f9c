/*
 * Thread that runs BranchManager.pruneRedeemedHistory once, off the caller's thread, when started.
 */
package com.meltario.freeway.android;

class RefreshThread extends Thread {
	final BranchManager owner;
	RefreshThread(BranchManager owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.pruneRedeemedHistory();
	}
}
