/*
 * Describes one HTTP call: its method, URL, form parameters, cache policy and options such as
 * body, proxy, content type and compression. The progress and name setters copy their values into
 * the listener's fields, so callbacks can read them. Retry bookkeeping lives here: tryRetry spends
 * an attempt and asks the listener whether to go on. deliverRetry and deliverResult hand Result
 * objects to the listener's dispatch, which may post them to a Handler.
 */
package com.d.core.net;

import java.util.List;
import java.util.concurrent.Future;

import org.apache.http.message.BasicNameValuePair;

import com.d.core.net.RequestBase.Method;
import com.d.core.net.cache.CachePolicy;

public abstract class Request<T> {

	public enum Encoding {
		WEBFORM, JSON
	}

	private final String url;
	private final List<BasicNameValuePair> params;
	private final ResultListener<T> listener;
	private final CachePolicy<T> cachePolicy;

	private boolean cancelled = false;
	/**
	 * canRetry allows any count of zero or more, so from 3 tryRetry succeeds four times (at 3, 2,
	 * 1 and 0) and fails once the count reaches -1.
	 */
	private int retryCount = 3;

	private Future<?> future;
	private Method method = Method.GET;

	private long bytesDone;
	private long bytesTotal;
	private String name;
	private String body;
	private ProxyAddress proxy;
	private boolean cacheable = false;
	private boolean compressed = false;
	private String contentType;

	/**
	 * Content type starts as form-urlencoded until setEncoding changes it; cacheable and
	 * compressed stay false in this constructor.
	 */
	public Request(Method method, String url, ResultListener<T> listener,
			List<BasicNameValuePair> params, CachePolicy<T> cachePolicy) {
		this.method = method;
		this.url = url;
		this.listener = listener;
		this.params = params;
		this.cachePolicy = cachePolicy;
		contentType = "application/x-www-form-urlencoded";
	}

	public Request(Method method, String url, ResultListener<T> listener,
			List<BasicNameValuePair> params, CachePolicy<T> cachePolicy,
			boolean cacheable) {
		this.method = method;
		this.url = url;
		this.listener = listener;
		this.params = params;
		this.cachePolicy = cachePolicy;
		contentType = "application/x-www-form-urlencoded";
		this.cacheable = cacheable;
	}

	public Request(Method method, String url, ResultListener<T> listener,
			List<BasicNameValuePair> params, CachePolicy<T> cachePolicy,
			boolean cacheable, boolean compressed) {
		this.method = method;
		this.url = url;
		this.listener = listener;
		this.params = params;
		this.cachePolicy = cachePolicy;
		contentType = "application/x-www-form-urlencoded";
		this.cacheable = cacheable;
		this.compressed = compressed;
	}

	public void setFuture(Future<?> future) {
		this.future = future;
	}

	/**
	 * The name and URL are also copied into the listener, so its callbacks can tell which request
	 * they belong to.
	 */
	public void setName(String name) {
		this.name = name;
		if (listener != null) {
			listener.name = name;
			listener.url = getUrl();
		}

	}

	public String getName() {
		return name;
	}

	public void setBytesDone(long bytesDone) {
		this.bytesDone = bytesDone;
		if (listener != null) {
			listener.bytesDone = bytesDone;
		}
	}

	/**
	 * Zeroes both progress counters, here and in the listener, so a later progress report starts
	 * from nothing.
	 */
	public void reset() {
		bytesDone = 0;
		bytesTotal = 0;
		if (listener != null) {
			listener.bytesDone = bytesDone;
			listener.bytesTotal = bytesTotal;
		}

	}

	public void setBytesTotal(long bytesTotal) {
		this.bytesTotal = bytesTotal;
		if (listener != null) {
			listener.bytesTotal = bytesTotal;
		}
	}

	public long getBytesDone() {
		return bytesDone;
	}

	public long getBytesTotal() {
		return bytesTotal;
	}

	public Method getMethod() {
		return method;
	}

	public String getUrl() {
		return url;
	}

	public void setProxy(ProxyAddress proxy) {
		this.proxy = proxy;

	}

	public ProxyAddress getProxy() {
		return proxy;

	}

	public boolean hasProxy() {
		return proxy != null;

	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getBody() {
		return body;
	}

	/**
	 * Only the content type changes; the body and params are left as they are. A null encoding
	 * throws NullPointerException at the switch.
	 */
	public void setEncoding(Encoding encoding) {

		switch (encoding) {

		case JSON:
			contentType = "application/json";
			break;

		case WEBFORM:
			contentType = "application/x-www-form-urlencoded";
			break;

		default:
			break;
		}
	}

	public String getContentType() {
		return contentType;
	}

	/**
	 * Package-private, so only classes in com.d.core.net can read the params and cache policy.
	 */
	List<BasicNameValuePair> getParams() {
		return params;
	}

	CachePolicy<T> getCachePolicy() {
		return cachePolicy;
	}

	protected abstract void addHeaders(Object builder);

	private boolean canRetry() {
		return retryCount >= 0;
	}

	/**
	 * An attempt is spent before the listener is asked, so it counts even when shouldRetry returns
	 * false. With no listener the request retries until the counter runs out.
	 */
	boolean tryRetry() {
		if (cancelled == false && canRetry()) {
			retryCount--;
			return (listener != null) ? listener.shouldRetry() : true;
		} else {
			return false;
		}
	}

	/**
	 * arg carries the count left after tryRetry's decrement, for example 2 after the first retry.
	 */
	void deliverRetry() {
		if (listener != null) {
			listener.dispatch(new Result<T>(ResultListener.Event.RETRY,
					retryCount, null,null));
		}
	}

	/**
	 * With no listener the result is dropped.
	 */
	void deliverResult(Result<T> result) {
		if (listener != null) {
			listener.dispatch(result);
		}		
	}

	protected boolean isCacheable() {
		return cacheable;
	}

	public boolean isCompressed() {
		return compressed;
	}

	
}
