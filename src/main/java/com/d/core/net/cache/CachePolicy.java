package com.d.core.net.cache;

import java.io.InputStream;

/**
 * Turns a response body into the value a request's listener receives.
 */
public interface CachePolicy<T> {

	CacheEntry<T> parse(InputStream in, int length);
}
