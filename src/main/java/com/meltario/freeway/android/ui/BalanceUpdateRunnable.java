/*
 * Captures a show flag and running rate, then hands them to the owner's balance display update
 * when a handler runs it.
 */
package com.meltario.freeway.android.ui;

class BalanceUpdateRunnable implements Runnable {
	final boolean show;
	final double runningRate;

	final CounterViewHandler owner;

	BalanceUpdateRunnable(CounterViewHandler owner, boolean show, double runningRate) {
		super();
		this.owner = owner;
		this.show = show;
		this.runningRate = runningRate;
	}

	@Override
	public void run() {
		owner.updateBalanceDisplay(show, runningRate);
	}
}
