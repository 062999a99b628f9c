package com.d.core.net;

/**
 * Immutable host and port of a proxy.
 */
public class ProxyAddress {
	final private String host;
	final private int port;

	public ProxyAddress(final String host, final int port) {
		this.host = host;
		this.port = port;
	}

	public String getHost() {

		return host;
	}

	public int getPort() {
		return port;
	}

}
