/*
 * Pairs one listener with one result so a Handler can post it and run deliver on that handler's
 * thread.
 */
package com.d.core.net;

class CallbackRunnable<T> implements Runnable {

	final ResultListener<T> owner;
	final Result<T> result;

	CallbackRunnable(ResultListener<T> owner, Result<T> result) {
		this.owner = owner;
		this.result = result;
	}

	@Override
	public void run() {
		owner.deliver(result);
	}

}
