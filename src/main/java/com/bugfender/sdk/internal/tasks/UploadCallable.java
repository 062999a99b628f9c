/*
 * Sends one UploadRequest through an Uploader as a Callable, giving back the Uploader's result.
 */
package com.bugfender.sdk.internal.tasks;

import java.util.concurrent.Callable;

public class UploadCallable implements Callable<com.bugfender.sdk.internal.core.model.UploadResult> {
	private final com.bugfender.sdk.internal.core.network.Uploader uploader;
	private final com.bugfender.sdk.internal.core.model.UploadRequest session;

	public UploadCallable(com.bugfender.sdk.internal.core.network.Uploader uploader, com.bugfender.sdk.internal.core.model.UploadRequest session) {
		this.uploader = uploader;
		this.session = session;
	}

	public com.bugfender.sdk.internal.core.model.UploadResult upload() {
		try {
			// The request is passed both as the payload source and as itself.
			return uploader.upload(session.getPayload(), session);
		} catch (com.bugfender.sdk.internal.core.exceptions.checked.UploadException e) {
			// A failed upload yields UploadResult.EMPTY instead of an exception, and the exception
			// is dropped.
			return com.bugfender.sdk.internal.core.model.UploadResult.EMPTY;
		}
	}

	@Override
	public com.bugfender.sdk.internal.core.model.UploadResult call() {
		return upload();
	}
}
