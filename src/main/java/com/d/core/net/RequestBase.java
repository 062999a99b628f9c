/*
 * Base for components that run a Request and produce a Result. As an Injector component it can be
 * bound, and start3 is called on it when its module is bound. Static helpers encode parameters and
 * close streams.
 */
package com.d.core.net;

import java.io.Closeable;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

import com.d.a.a.FileLogger;
import com.d.core.util.Injector.Component;

public abstract class RequestBase implements Component {

	public enum Method {
		GET, POST
	}

	abstract <T> Result<T> execute(Request<T> request);

	/**
	 * Values are URL-encoded as UTF-8 but names are not, and null pairs or null values are
	 * skipped. GET [a=1, b="x y"] gives "?a=1&b=x+y", while POST gives "a=1&b=x+y". A GET whose
	 * values are all null gives "" once the lone '?' is deleted.
	 */
	protected static String encodeParams(final List<BasicNameValuePair> params,
			final Method method) {

		StringBuffer encodedParams = new StringBuffer();

		// If no params are given, the encoded value will be ""
		if (params == null || params.isEmpty())
			return "";

		if (method == Method.GET) {
			encodedParams.append('?');
		}
		try {
			// Loop through all values
			for (BasicNameValuePair pair : params) {
				if (pair == null)
					continue;
				String value = pair.getValue();
				if (value != null)
					encodedParams.append(pair.getName()).append('=')
							.append(URLEncoder.encode(value, "UTF-8"))
							.append('&');
			}
		} catch (UnsupportedEncodingException e) {
			FileLogger.logException(e);
			return "";
		}

		// Delete the trailing '&' (or a lone '?')
		if (encodedParams.length() > 0)
			encodedParams.deleteCharAt(encodedParams.length() - 1);

		return encodedParams.toString();
	}

	/**
	 * Returns false only when close throws; a null argument counts as success.
	 */
	public static final boolean closeQuietly(final Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException ioe) {
			FileLogger.logException(ioe);
			return false;
		}

		return true;
	}

}
