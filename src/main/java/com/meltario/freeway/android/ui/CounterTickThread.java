/*
 * One counter tick on its own thread: adds tickMs to the owner's elapsed time, and at the update
 * interval credits positive-rate earnings, resets the time and posts a display update.
 */
package com.meltario.freeway.android.ui;

class CounterTickThread extends Thread {
	final int tickMs;

	final CounterViewHandler owner;

	CounterTickThread(CounterViewHandler owner, final int assemblerTickMs) {
		this.owner = owner;
		tickMs = assemblerTickMs;
	}

	@Override
	public void run() {
		final double runningRate = owner.getRunningRate();
		owner.tickElapsedMs += tickMs;

		if (owner.tickElapsedMs >= owner.updateIntervalMs) {
			if (runningRate > 0) {
				owner.accumulateEarnings(runningRate, owner.tickElapsedMs);
			}
			owner.tickElapsedMs = 0;
			owner.postBalanceUpdate(true, runningRate);
		}
	}
}
