/*
 * Sorts log files by the number in their names, matching each name against
 * LogStore.LOG_FILE_PATTERN; LogStore.logFileOrder holds one instance.
 */
package com.bugfender.sdk.internal.logstore;

import java.io.File;
import java.util.Comparator;
import java.util.regex.Matcher;

// Orders log files by the timestamp in their name; files not matching the pattern sort first
final class LogFileComparator implements Comparator<File> {
	@Override
	public int compare(File f0, File f1) {
		return compareByTimestamp(f0, f1);
	}

	public int compareByTimestamp(File f0, File f1) {
		String name0 = f0.getName();
		String name1 = f1.getName();
		Matcher matcher0 = LogStore.LOG_FILE_PATTERN.matcher(name0);
		Matcher matcher1 = LogStore.LOG_FILE_PATTERN.matcher(name1);
		boolean valid0 = matcher0.matches();
		boolean valid1 = matcher1.matches();
		if (valid0 && valid1) {
			String timestamp0 = matcher0.group(1);
			String timestamp1 = matcher1.group(1);
			// Numeric, not text, order: logs-20.json sorts before logs-100.json. Digits beyond the
			// long range make Long.valueOf throw NumberFormatException.
			return Long.valueOf(timestamp0).compareTo(Long.valueOf(timestamp1));
		} else if (valid0 || valid1) {
			return valid0 ? 1 : -1;
		} else {
			// Two non-matching names cannot be ordered.
			throw new IllegalStateException("Log file doesn't comply to log-TIMESTAMP.json");
		}
	}
}
