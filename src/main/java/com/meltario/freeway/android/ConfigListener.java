/*
 * Callback contract for a config parameter result and an on/off flag.
 */
package com.meltario.freeway.android;

public interface ConfigListener {

	void onResult(int statusCode, String configParam, String value);
	
	void onFlag(boolean turnedOn);

}
