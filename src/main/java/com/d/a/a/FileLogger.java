/*
 * Sends messages to Android logcat and, when enabled, appends them to logs/logs.txt in the app's
 * external files directory. The static log methods filter through LogTags.isLoggable and write to
 * logcat only at VERBOSE. They then post a LogEntry to a Handler on a dedicated HandlerThread,
 * which formats and writes entries one at a time in posting order, so file I/O stays off the
 * caller's thread. start3 installs the static instance and creates the file. endSession schedules
 * a finish message that writes a closing line, closes the streams and quits the thread.
 */
package com.d.a.a;

import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.d.core.util.Injector;
import com.d.core.app.ContextApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class FileLogger implements Injector.Component {

    public enum LogLevel {
        SILENT, DEFAULT, VERBOSE
    }

    private static FileLogger instance;
    /**
     * Controls only logcat output and exception logging. File entries from logInfo, logWarning and
     * logError are posted at any level.
     */
    private static LogLevel logLevel = LogLevel.VERBOSE;
    /**
     * SimpleDateFormat is not thread-safe. It is reached only through writeEntry, which the
     * handler callback runs on the writer thread.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss.SSS", Locale.getDefault());

    public static void setLogLevel(LogLevel ll) {
        logLevel = ll;
    }

    private static final class LogEntry {

        private final String message;
        private final long timestamp;

        public LogEntry(String message, long timestamp) {
            this.message = message;
            this.timestamp = timestamp;
        }
    }

    private class LogHandlerCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_APPEND_MESSAGE:
                    // Each new entry cancels a pending finish. Once endSession's countdown is
                    // cancelled, the session stays open until endSession is called again.
                    handler.removeMessages(HANDLER_FINISH_MESSAGE);
                    LogEntry entry = (LogEntry) msg.obj;
                    writeEntry(entry);
                    break;

                case HANDLER_FINISH_MESSAGE:
                    String message = "******* Logging Session Ends *******";
                    LogEntry end = new LogEntry(message, System.currentTimeMillis());
                    writeEntry(end);
                    // After the looper quits, messages sent to this handler are no longer
                    // delivered.
                    closeStreams();
                    running = false;
                    handler.getLooper().quit();
                    break;

                default:
                    break;
            }
            return false;
        }
    }

    private static final int HANDLER_APPEND_MESSAGE = 100;
    private static final int HANDLER_FINISH_MESSAGE = 101;

    /**
     * Delay before the finish message runs: 300,000 ms.
     */
    private static final long DEFAULT_TIMEOUT = TimeUnit.MINUTES.toMillis(5);


    private File logFile;
    private FileOutputStream outputStream;
    private OutputStreamWriter writer;

    private HandlerThread handlerThread;
    private Handler handler;
    private volatile boolean running;

    /**
     * Gates both file creation in start3 and posting in isLoggingActive.
     */
    private boolean enabled;

    private boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Leaves logFile null, which turns off file logging, when external storage is not mounted or
     * the external files directory is null. An existing logs.txt is kept, so entries append across
     * sessions. MediaScannerConnection then scans the folder and the file.
     */
    private void createLogFile() {
        if (!isExternalStorageMounted()) {
            logFile = null;
            return;
        }

        File root = ContextApplication.getContext().getExternalFilesDir(null);
        if (root == null) {
            logFile = null;
            return;
        }
        File logDir = new File(root, "logs");
        logDir.mkdirs();
        File file = new File(logDir, "logs.txt");
        try {
            file.createNewFile();
            logFile = file;
        } catch (IOException e) {
            e.printStackTrace(); // don't crash while preparing the log file
        }
        // The writer thread starts even when createNewFile threw.
        startWriterThread();
        MediaScannerConnection.scanFile(ContextApplication.getContext(),
                new String[]{logDir.getAbsolutePath(), file.getAbsolutePath()}, null, null);
    }

    private void startWriterThread() {
        handlerThread = new HandlerThread("log-file-writer-thread");
        handlerThread.start();
        // The handler is bound to the new thread's looper, so messages posted from any thread are
        // handled there.
        handler = new Handler(handlerThread.getLooper(), new LogHandlerCallback());
        running = true;
    }

    private String formatTime(long timestamp) {
        return DATE_FORMAT.format(new Date(timestamp));
    }

    /**
     * Drops the entry when there is no log file. Each line is "TimeStamp: ", the formatted time, "
     * : " and the message. Streams open lazily in append mode and are reused, and a flush after
     * each entry pushes it to the file at once.
     */
    private void writeEntry(LogEntry entry) {
        if (logFile == null) {
            return;
        }

        StringBuilder sb = new StringBuilder();
        String date = formatTime(entry.timestamp);
        sb.append("TimeStamp: ").append(date).append(" : ").append(entry.message).append("\n");

        try {
            if (outputStream == null) {
                // open stream in append mode
                outputStream = new FileOutputStream(logFile, true);
            }
            if (writer == null) {
                writer = new OutputStreamWriter(outputStream);
            }
            writer.append(sb.toString());
            writer.flush();
        } catch (Exception e) {
            // Dropping the streams makes the next entry reopen them. The error is only printed,
            // not queued as another entry.
            closeStreams();
            e.printStackTrace();
        }
    }

    /**
     * Nulls both fields even when a close fails, so the next writeEntry reopens them. The writer
     * is closed first so its buffered text is flushed into the stream.
     */
    private synchronized void closeStreams() {
        if (writer != null) {
            AppUtils.closeQuietly(writer);
        }
        writer = null;

        if (outputStream != null) {
            AppUtils.closeQuietly(outputStream);
        }
        outputStream = null;
    }

    /**
     * File logging needs an instance installed by start3, its enabled flag set, and a created log
     * file.
     */
    private static boolean isLoggingActive() {
        return instance != null && instance.enabled && instance.logFile != null;
    }

    /**
     * The timestamp comes from the caller, so the file shows when the log call was made, not when
     * the entry was written.
     */
    private static void postEntry(String message, long timestamp) {
        if (isLoggingActive()) {
            instance.handler.obtainMessage(HANDLER_APPEND_MESSAGE, new LogEntry(message, timestamp)).sendToTarget();
        }
    }

    /**
     * Logcat output needs VERBOSE, the highest level. The file entry is the tag, " : " and the
     * message.
     */
    public static void logInfo(String tag, String message) {
        if (LogTags.isLoggable(tag)) {
            // Names the method and line that called logInfo; it is used only as the logcat tag.
            String id = LogTags.getCallerTag(tag);
            if (logLevel.compareTo(LogLevel.VERBOSE) >= 0) {
                Log.i(id, message);
            }
            // posting entry regardless of logLevel
            postEntry(tag + " : " + message, System.currentTimeMillis());
        }
    }

    /**
     * Same flow as logInfo, at warning priority in logcat.
     */
    public static void logWarning(String tag, String message) {
        if (LogTags.isLoggable(tag)) {
            String id = LogTags.getCallerTag(tag);
            if (logLevel.compareTo(LogLevel.VERBOSE) >= 0) {
                Log.w(id, message);
            }
            // posting entry regardless of logLevel
            postEntry(tag + " : " + message, System.currentTimeMillis());
        }
    }

    /**
     * Same flow as logInfo, at error priority in logcat.
     */
    public static void logError(String tag, String message) {
        if (LogTags.isLoggable(tag)) {
            String id = LogTags.getCallerTag(tag);
            if (logLevel.compareTo(LogLevel.VERBOSE) >= 0) {
                Log.e(id, message);
            }
            // posting entry regardless of logLevel
            postEntry(tag + " : " + message, System.currentTimeMillis());
        }
    }

    /**
     * Skipped at SILENT or for a null throwable, and not filtered by LogTags. The file entry holds
     * only getMessage, which can be null, with no tag or stack trace.
     */
    public static void logException(Throwable throwable) {
        if (logLevel.compareTo(LogLevel.DEFAULT) >= 0 && throwable != null) {
            throwable.printStackTrace();
            // posting entry even if logLevel set to DEFAULT
            postEntry(throwable.getMessage(), System.currentTimeMillis());
        }
    }

    @Override
    public void start3() {
        if (instance != null && instance != this) {
            instance.endSession();
        }
        instance = this;
        if (enabled) {
            createLogFile();
        }
    }

    /**
     * Finish logging session.
     * <p/>
     * Waits for a delay of 5 minutes before actually logging the "logging
     * ended" sequence to the file.
     */
    public void endSession() {
        // Acts on the static instance, not necessarily this object, and does nothing until a
        // writer thread exists.
        if (instance != null && instance.handler != null) {
            instance.handler.sendEmptyMessageDelayed(HANDLER_FINISH_MESSAGE, DEFAULT_TIMEOUT);
        }
    }
}
