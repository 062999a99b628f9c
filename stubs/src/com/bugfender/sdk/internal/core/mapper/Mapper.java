package com.bugfender.sdk.internal.core.mapper;

/**
 * Stand-in for a type of the Bugfender Android SDK that com.bugfender.sdk.internal.{logstore,tasks}
 * call. The SDK on Maven Central (com.bugfender.sdk:android 0.8.4) ships its internals under
 * obfuscated names only, so this type is written here from its callers, with only what they use.
 * Turns one value into another (RotatingLogFile: an entry into its line, a file into its entries).
 */
public interface Mapper<A, B> {
	B map(A value);
}
