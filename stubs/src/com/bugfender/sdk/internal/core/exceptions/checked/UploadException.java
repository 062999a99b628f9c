package com.bugfender.sdk.internal.core.exceptions.checked;

/**
 * Stand-in for a type of the Bugfender Android SDK that com.bugfender.sdk.internal.{logstore,tasks}
 * call. The SDK on Maven Central (com.bugfender.sdk:android 0.8.4) ships its internals under
 * obfuscated names only, so this type is written here from its callers, with only what they use.
 * Thrown by an Uploader when an upload fails.
 */
public class UploadException extends Exception {
	public UploadException(String message) {
		super(message);
	}
}
