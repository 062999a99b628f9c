/*
 * Wraps a LogStore.addSession call for one session as a Callable returning true on success and
 * false when it throws StorageException.
 */
package com.bugfender.sdk.internal.tasks;

import android.util.Log;

import com.bugfender.sdk.internal.logstore.LogStore;
import com.bugfender.sdk.internal.core.model.Session;

import java.util.concurrent.Callable;

public class DeleteLogCallable implements Callable<Boolean> {
	private final LogStore logStore;
	private final Session session;

	public DeleteLogCallable(LogStore logStore, Session session) {
		this.logStore = logStore;
		this.session = session;
	}

	public Boolean deleteLog() {
		try {
			logStore.addSession(session);
		} catch (com.bugfender.sdk.internal.core.exceptions.checked.storage.StorageException e) {
			// The error is only logged; the caller sees just false.
			Log.e("Bugfender SDK", e.getMessage());
			return false;
		}

		return true;
	}

	@Override
	public Boolean call() {
		return deleteLog();
	}
}
