/*
 * Static SDK logger that gates messages on a single process-wide level. Each message is passed
 * through SdkUtils.decryptHexString and written to Android's Log in pieces. setLevel updates both
 * the local threshold and FileLogger's level. The public helpers compare the threshold against
 * DEBUG or ERROR, and all of them except printStackTrace then go through logChunked. logChunked
 * filters by tag, rewrites the tag through LogTags, optionally adds a UID prefix, splits long text
 * and dispatches through logPlatform.
 */
package com.meltario.freewaysdk.android.utils;

import android.text.TextUtils;
import android.util.Log;

import com.d.a.a.FileLogger;
import com.d.a.a.LogTags;
import com.meltario.freewaysdk.android.LogLevel;

public class Logger {
    /**
     * Threshold compared by enum order: a message passes when this level's ordinal is at or above
     * the DEBUG or ERROR constant that the helper checks.
     */
    private static LogLevel currentLevel = LogLevel.ERROR;
    /**
     * Both must differ from -1 before logChunked adds a UID prefix; they are joined with no
     * separator, so major 1 and minor 23 give "UID:123".
     */
    public static int uidMajor = -1, uidMinor = -1;

    public static void setLevel(LogLevel level) {
        currentLevel = level;
        switch (level) {
            case NONE:
                FileLogger.setLogLevel(FileLogger.LogLevel.SILENT);
                break;
            case ERROR:
                FileLogger.setLogLevel(FileLogger.LogLevel.DEFAULT);
                break;
            case DEBUG:
                FileLogger.setLogLevel(FileLogger.LogLevel.VERBOSE);
                break;
            // Any other level falls back to FileLogger's DEFAULT, the same as ERROR.
            default:
                FileLogger.setLogLevel(FileLogger.LogLevel.DEFAULT);
        }
    }

    public static void debug(String tag, String msg) {
        if (currentLevel.compareTo(LogLevel.DEBUG) >= 0) {
            logChunked(Log.INFO, tag, SdkUtils.decryptHexString(msg));
        }
    }

    /**
     * The extra object is rendered with String.valueOf, so a null extra prints as "null".
     */
    public static void debug(String tag, String msg, Object extra) {
        debugExtra(tag, msg, String.valueOf(extra));
    }

    public static void debugExtra(String tag, String msg, String extra) {
        if (currentLevel.compareTo(LogLevel.DEBUG) >= 0) {
            logChunked(Log.INFO, tag, SdkUtils.decryptHexString(msg) + " " + extra);
        }
    }

    public static void debugValue(String tag, String msg, int value) {
        if (currentLevel.compareTo(LogLevel.DEBUG) >= 0) {
            logChunked(Log.INFO, tag, SdkUtils.decryptHexString(msg) + " " + value);
        }
    }

    public static void error(String tag, String msg) {
        if (currentLevel.compareTo(LogLevel.ERROR) >= 0) {
            logChunked(Log.ERROR, tag, SdkUtils.decryptHexString(msg));
        }
    }

    public static void errorExtra(String tag, String msg, String extra) {
        if (currentLevel.compareTo(LogLevel.ERROR) >= 0) {
            logChunked(Log.ERROR, tag, SdkUtils.decryptHexString(msg)+" "+extra);
        }
    }

    /**
     * Warnings are gated on the DEBUG comparison, not ERROR, so they follow the same threshold as
     * debug output.
     */
    public static void warn(String tag, String msg, String extra) {
        if (currentLevel.compareTo(LogLevel.DEBUG) >= 0) {
            logChunked(Log.WARN, tag,SdkUtils.decryptHexString(msg)+" "+extra);
        }
    }

    /**
     * Writes to the standard error stream instead of logChunked, so tag filtering, UID prefixing
     * and chunking do not apply.
     */
    public static void printStackTrace(Throwable e) {
        if (currentLevel.compareTo(LogLevel.ERROR) >= 0 && e != null) {
            e.printStackTrace();
        }
    }

    public static void logChunked(int level, String tag, String msg) {
        // Tags that LogTags rejects are dropped before any formatting work is done.
        if (!LogTags.isLoggable(tag)) {
            return;
        }
        tag = LogTags.describeCaller(tag, 3);
        if (uidMajor != -1 && uidMinor != -1) {
            // A null msg becomes empty here only when the UID prefix applies; otherwise null
            // reaches the isEmpty check below.
            msg = "UID:" + uidMajor + "" + uidMinor + " " + (msg == null ? "" : msg);
        }

        if (TextUtils.isEmpty(msg)) {
            // Empty or null messages are logged as a single space so a line still appears.
            logPlatform(level, tag, " ");
        } else {
            // Platform log lines are limited in length, so long messages are split
            int chunkSize = 4000;
            // A 9,500-character message goes out as 4,000, then 4,000, then the final 1,500
            // characters; exactly 4,000 characters go out in one call.
            while (msg.length() > chunkSize) {
                logPlatform(level, tag, msg.substring(0, chunkSize));
                msg = msg.substring(chunkSize);
            }
            logPlatform(level, tag, msg);
        }
    }

    /**
     * Maps android.util.Log priority constants to the matching call; unknown values log at info.
     */
    private static void logPlatform(int level, String tag, String msg) {
        switch (level) {
            case Log.ERROR:
                Log.e(tag, msg);
                break;
            case Log.WARN:
                Log.w(tag, msg);
                break;
            case Log.INFO:
                Log.i(tag, msg);
                break;
            case Log.VERBOSE:
                Log.v(tag, msg);
                break;
            case Log.DEBUG:
                Log.d(tag, msg);
                break;
            default:
                Log.i(tag, msg);
        }
    }
}
