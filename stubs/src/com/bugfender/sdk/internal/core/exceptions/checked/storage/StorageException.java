package com.bugfender.sdk.internal.core.exceptions.checked.storage;

/**
 * Stand-in for a type of the Bugfender Android SDK that com.bugfender.sdk.internal.{logstore,tasks}
 * call. The SDK on Maven Central (com.bugfender.sdk:android 0.8.4) ships its internals under
 * obfuscated names only, so this type is written here from its callers, with only what they use.
 * Thrown by a LogStore when storing fails; DeleteLogCallable logs its message. Unchecked, as
 * DeleteLogCallable catches it around LogStore.addSession, which declares no exception.
 */
public class StorageException extends RuntimeException {
	public StorageException(String message) {
		super(message);
	}
}
