package com.d.core.net.cache;

import com.d.a.a.AppUtils;

import java.io.InputStream;

/**
 * Hands a response body to the request's policy and closes the stream afterwards.
 */
public class ResponseParser<T> {

	private final CachePolicy<T> policy;

	public ResponseParser(CachePolicy<T> policy) {
		this.policy = policy;
	}

	public CacheEntry<T> parse(InputStream in, int length) {
		try {
			return policy.parse(in, length);
		} finally {
			AppUtils.closeQuietly(in);
		}
	}
}
