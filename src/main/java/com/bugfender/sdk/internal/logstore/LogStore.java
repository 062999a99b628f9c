/*
 * Declares storage for sessions and typed log entries kept in files, with a shared file order and
 * file-name pattern.
 */
package com.bugfender.sdk.internal.logstore;

import com.bugfender.sdk.internal.core.model.Session;

import java.io.File;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

public interface LogStore {

	enum EntryType {
		LOG_ENTRY,
		ISSUE,
		CRASHES,
	}

	/**
	 * Interface fields are implicitly static final, so every caller shares this one comparator.
	 */
	Comparator<File> logFileOrder = new LogFileComparator();
	/**
	 * Group 1 captures the digit run that LogFileComparator compares, e.g. "42" from logs-42.json.
	 */
	Pattern LOG_FILE_PATTERN = Pattern.compile("logs-([\\d]+)\\.json");

	void addSession(Session session);

	Session getCurrentSession();

	List<Session> getSessions();

	List<Session> getPendingSessions();

	boolean removeSession(long id);

	boolean markSent(long sessionId);

	<T> boolean addNew(EntryType type, T entry);

	List<File> listLogFiles(long maxSize, Comparator<File> logFileOrder);

	boolean hasEntries(EntryType type);

	boolean isPending(EntryType type);

	<T> List<T> readAll(EntryType type);

	<T> List<T> readEntries(EntryType type, Session session);

	void deleteOlderThan(long maxLogSize);

	void deleteRange(long startIndex, long count);

	long getSize();

}
