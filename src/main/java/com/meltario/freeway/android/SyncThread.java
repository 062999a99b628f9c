/*
 * Thread whose only work is calling BranchManager.startSession once when started.
 */
package com.meltario.freeway.android;

class SyncThread extends Thread {
	final BranchManager owner;
	SyncThread(BranchManager owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.startSession();
	}
}
