package com.d.core.net;

import android.os.Handler;

import com.d.core.net.cache.CacheEntry;

/**
 * Receives request outcomes either on the Handler's thread or synchronously on the calling thread.
 */
public abstract class ResultListener<T> {

	public static enum Event {
		RETRY, // 0
		PROGRESS, // 1
		SUCCESS, // 2
		FAIL, // 3
		CANCEL, // 4
		ERROR, // 5
	}

	public static enum Error {
		NO_NETWORK, // 0
		TIMEOUT, // 1
		RETRY_LIMIT_REACHED, // 2
		UNKNOWN, // 3
		NO_2XX, // 4
	}

	private final Handler handler;
	/**
	 * These fields are written by Request so the callbacks can read progress, name and url.
	 */
	protected long bytesTotal;
	protected long bytesDone;
	protected String name;
	protected String url;

	protected abstract void onRetry(final int retryNumber);

	protected abstract void onProgress();

	protected abstract void onCancel();

	/**
	 * Method to action if onSuccess is hit on the call back interface
	 * 
	 * @param statusCode
	 * @param cacheEntry
	 */
	protected abstract void onSuccess(final int statusCode,
			CacheEntry<T> cacheEntry);

	/**
	 * Method to action if shouldRetry is hit on the call back interface
	 * 
	 * @return {@code true} will retry task
	 */
	protected abstract boolean shouldRetry();

	/**
	 * Method to action if onFail is hit on the call back interface
	 * 
	 * @param statusCode
	 * @param error
	 * @param cache
	 */
	protected abstract boolean onFail(final int statusCode, final Error error,
			CacheEntry<T> cache);

	/**
	 * Method to action if onError is hit on the call back interface
	 * 
	 * @param statusCode
	 * @param exception
	 */
	protected abstract boolean onError(final int statusCode,
			final Exception exception);

	public ResultListener(Handler handler) {
		this.handler = handler;
	}

	final void dispatch(final Result<T> result) {

		// With a handler, delivery is queued to its thread. Without one, callbacks run right away
		// on the thread that dispatches.
		if (handler != null) {
			handler.post(new CallbackRunnable<T>(this, result));
		} else {
			deliver(result);
		}
	}

	// Can be called by handler or immediately, depending on constructor
	// params
	final void deliver(final Result<T> result) {

		if (result == null)
			return;

		// The payload must be an Exception for ERROR and an Error for FAIL, or the cast throws
		// ClassCastException. A null event throws NullPointerException. The boolean results of
		// onFail and onError are ignored.
		switch (result.event) {
		case ERROR:
			onError(result.arg, (Exception) result.payload);
			break;

		case SUCCESS:
			onSuccess(result.arg, result.data);
			break;

		case RETRY:
			onRetry(result.arg);
			break;

		case FAIL:
			onFail(result.arg, (Error) result.payload, result.data);
			break;

		case PROGRESS:
			onProgress();
			break;

		case CANCEL:
			onCancel();
			break;

		default:
			onError(result.arg, (Exception) result.payload);
			break;
		}

	}
}
