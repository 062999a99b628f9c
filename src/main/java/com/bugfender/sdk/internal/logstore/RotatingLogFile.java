/*
 * Appends serialized entries, one per line, to a live file named just prefix inside directory, and
 * rotate() closes it and renames it to prefix-<millis>.json. The writer and currentFile fields
 * carry the open file from write to rotate. readArchived reads only renamed files, readAll also
 * takes the live file, and deleteAll removes only renamed ones; each read hands whole files to the
 * deserializer.
 */
package com.bugfender.sdk.internal.logstore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.LinkedList;
import java.util.List;

public class RotatingLogFile<T> {
	private PrintWriter writer;
	private File currentFile;
	private final com.bugfender.sdk.internal.core.mapper.Mapper<T, String> serializer;
	private final com.bugfender.sdk.internal.core.mapper.Mapper<File, List<T>> deserializer;
	private File directory;
	private String prefix;

	public RotatingLogFile(com.bugfender.sdk.internal.core.mapper.Mapper<T, String> serializer, com.bugfender.sdk.internal.core.mapper.Mapper<File, List<T>> deserializer, File directory, String prefix) {
		this.serializer = serializer;
		this.deserializer = deserializer;
		this.directory = directory;
		this.prefix = prefix;
	}

	@SuppressWarnings("ConstantConditions")
	private List<T> readFilesWithPrefix(File selectedFile, String prefix) {
		List<T> result = new LinkedList<>();
		if (selectedFile != null) {
			for (File file : selectedFile.listFiles()) {
				result.addAll(readFileIfPrefixed(prefix, file));
			}
		}
		return result;
	}

	private List<T> readFileIfPrefixed(String prefix, File listedFile) {
		List<T> result = new LinkedList<>();
		if (listedFile.getName().startsWith(prefix)) {
			result.addAll(deserializer.map(listedFile));
		}
		return result;
	}

	public List<T> readArchived() {
		// The dash excludes the live file, whose name is exactly prefix.
		String whiteSpace = prefix + "-";
		return readFilesWithPrefix(directory, whiteSpace);
	}

	public boolean write(T entry) {
		PrintWriter pw = null;
		try {
			// The live file opens when no writer is open, and appends to any existing file with
			// that name.
			if (writer == null) {
				File file = new File(directory, prefix);
				// Append mode keeps lines left by an earlier run in the live file.
				pw = new PrintWriter(new FileOutputStream(file, true));
				writer = pw;
				currentFile = file;
			}

			String serializedEntry = serializer.map(entry);
			writer.println(serializedEntry);
			// Flushing per entry pushes the line out before true is returned.
			writer.flush();
			return true;

		} catch (FileNotFoundException e) {
			// writer stays null here, so the next write tries to open the file again.
			e.printStackTrace();
			return false;
		}
	}

	public List<T> readAll() {
		String whiteSpace = prefix;
		return readFilesWithPrefix(directory, whiteSpace);
	}

	public boolean rotate() {
		if (writer != null) {
			writer.close();
			writer = null;
		}

		// With nothing written since the last successful rotation, currentFile is null and this
		// returns false.
		boolean result = false;
		if (currentFile != null) {
			File newFile = new File(directory, prefix + "-" + System.currentTimeMillis() + ".json");

			result = currentFile.renameTo(newFile);
			// currentFile is cleared only when the rename succeeds. The next write opens the live
			// file again either way: a fresh one after a rename, else the same one to append.
			if (result) {
				currentFile = null;
				writer = null;
			}
		}
		return result;
	}

	public boolean deleteAll() {
		boolean result = true;
		for (File listedFile : directory.listFiles()) {
			if (listedFile.getName().startsWith(prefix + "-")) {
				// &= keeps deleting after a failure; the result is true only if every matching
				// delete succeeded.
				result &= listedFile.delete();
			}
		}
		return result;
	}

}
