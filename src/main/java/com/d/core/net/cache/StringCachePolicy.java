package com.d.core.net.cache;

import com.d.a.a.ErrorCode;
import com.d.a.a.SdkException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads a body as UTF-8 text: up to length bytes, or to the end of the stream when length is not
 * positive.
 */
public class StringCachePolicy implements CachePolicy<String> {

	@Override
	public CacheEntry<String> parse(InputStream in, int length) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(length, 256));
			byte[] buffer = new byte[4096];
			int read;
			while ((length <= 0 || out.size() < length)
					&& (read = in.read(buffer, 0, length <= 0 ? buffer.length
							: Math.min(buffer.length, length - out.size()))) != -1) {
				out.write(buffer, 0, read);
			}
			return new CacheEntry<>(new String(out.toByteArray(), StandardCharsets.UTF_8), out.size());
		} catch (IOException e) {
			throw new SdkException(ErrorCode.PARSE_FAILED, "Error reading response.", e);
		}
	}
}
