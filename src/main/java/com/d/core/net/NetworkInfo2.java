package com.d.core.net;

/**
 * Immutable pair of a name and an int value.
 */
public class NetworkInfo2 {
	final private String name;
	final private int value;

	public NetworkInfo2(final String name, final int value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {

		return name;
	}

	public int getValue() {
		return value;
	}

}
