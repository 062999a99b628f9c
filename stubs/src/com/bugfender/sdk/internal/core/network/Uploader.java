package com.bugfender.sdk.internal.core.network;

import com.bugfender.sdk.internal.core.exceptions.checked.UploadException;
import com.bugfender.sdk.internal.core.model.UploadRequest;
import com.bugfender.sdk.internal.core.model.UploadResult;

/**
 * Stand-in for a type of the Bugfender Android SDK that com.bugfender.sdk.internal.{logstore,tasks}
 * call. The SDK on Maven Central (com.bugfender.sdk:android 0.8.4) ships its internals under
 * obfuscated names only, so this type is written here from its callers, with only what they use.
 * Sends a payload to the log server; the caller of the upload tasks hands in the implementation.
 */
public interface Uploader {
	UploadResult upload(String payload, UploadRequest request) throws UploadException;
}
