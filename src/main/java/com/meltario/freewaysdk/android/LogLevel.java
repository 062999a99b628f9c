package com.meltario.freewaysdk.android;

public enum LogLevel {
    /**
     * No logging.
     */
    NONE,
    /**
     * Only logging errors.
     */
    ERROR,
    /**
     * Log all messages, including debug.
     */
    DEBUG
}
