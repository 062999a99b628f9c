/*
 * Holds one event for a listener. arg carries a status code or retry count, data a cache entry,
 * and payload an Error or Exception.
 */
package com.d.core.net;

import com.d.core.net.cache.CacheEntry;

public class Result<T> {
	final public ResultListener.Event event;
	final public int arg;
	final public CacheEntry<T> data;
	final public Object payload;

	public Result(final ResultListener.Event what, final int arg,
			final CacheEntry<T> data, final Object payload) {
		this.event = what;
		this.arg = arg;
		this.data = data;
		this.payload = payload;
	}
}
