/*
 * A RequestBase whose execute always returns null and whose start3 does nothing.
 */
package com.d.core.net;

public class DefaultRequest extends RequestBase {

	@Override
	<T> Result<T> execute(Request<T> request) {
		return null;
	}

	@Override
	public void start3() {
	}

}
