package com.d.core.net.cache;

/**
 * A parsed response body and the byte length it was parsed from.
 */
public class CacheEntry<T> {

	public final T data;
	public final int length;

	public CacheEntry(T data, int length) {
		this.data = data;
		this.length = length;
	}

	@Override
	public String toString() {
		return "CacheEntry{length=" + length + ", data=" + data + "}";
	}
}
