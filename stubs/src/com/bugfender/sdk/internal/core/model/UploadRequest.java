package com.bugfender.sdk.internal.core.model;

/**
 * Stand-in for a type of the Bugfender Android SDK that com.bugfender.sdk.internal.{logstore,tasks}
 * call. The SDK on Maven Central (com.bugfender.sdk:android 0.8.4) ships its internals under
 * obfuscated names only, so this type is written here from its callers, with only what they use.
 * What is to be uploaded: the payload handed to the Uploader.
 */
public class UploadRequest {
	private final String payload;

	public UploadRequest(String payload) {
		this.payload = payload;
	}

	public String getPayload() {
		return payload;
	}
}
