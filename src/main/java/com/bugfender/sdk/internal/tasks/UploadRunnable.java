/*
 * Uploads one UploadRequest through an Uploader on run() and reports the outcome to an optional
 * Callback instead of returning it.
 */
package com.bugfender.sdk.internal.tasks;

public class UploadRunnable implements Runnable {
	private com.bugfender.sdk.internal.core.network.Uploader uploader;
	private com.bugfender.sdk.internal.core.model.UploadRequest session;
	private com.bugfender.sdk.internal.core.Callback<com.bugfender.sdk.internal.core.model.UploadResult> callback;

	public UploadRunnable(com.bugfender.sdk.internal.core.network.Uploader uploader, com.bugfender.sdk.internal.core.model.UploadRequest session, com.bugfender.sdk.internal.core.Callback<com.bugfender.sdk.internal.core.model.UploadResult> callback) {
		this.uploader = uploader;
		this.session = session;
		this.callback = callback;
	}

	@Override
	public void run() {
		try {
			com.bugfender.sdk.internal.core.model.UploadResult uploadInfo = uploader.upload(session.getPayload(), session);
			// A null callback still lets the upload run; its result or failure is then discarded.
			if (callback != null) {
				callback.onSuccess(uploadInfo);
			}
		} catch (com.bugfender.sdk.internal.core.exceptions.checked.UploadException e) {
			if (callback != null) {
				callback.onFailure(e);
			}
		}
	}
}
