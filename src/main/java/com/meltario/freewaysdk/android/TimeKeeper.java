/*
 * Process-wide holder of a time value that TimeUpdateRunnable advances in fixed steps. getInstance
 * creates the one instance lazily with double-checked locking; the volatile field makes the
 * finished object visible to other threads. The constructor creates a one-thread scheduled
 * executor. currentTimestamp reads the system clock rather than currentTime, and stopTimer cancels
 * the held scheduled task if there is one.
 */
package com.meltario.freewaysdk.android;

import com.d.a.a.LogTags;
import com.meltario.freewaysdk.android.utils.Logger;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * Singleton source of the current timestamp.
 */
public class TimeKeeper {

    static final String TAG = LogTags.formatMessage(LogTags.LogModule.SDK_LIB, TimeKeeper.class.getSimpleName());
    /**
     * Stays 0 unless assigned elsewhere, and TimeUpdateRunnable advances it only while it is
     * positive.
     */
    long currentTime = 0;
    private static volatile TimeKeeper instance;
    private ScheduledThreadPoolExecutor executor;
    private int poolSize = 1;
    private final Runnable updateRunnable = new TimeUpdateRunnable(this);
    private ScheduledFuture<?> timerFuture;
    private TimeKeeper() {
        executor = new ScheduledThreadPoolExecutor(poolSize);
    }

    /**
     * Step in seconds that TimeUpdateRunnable adds on each run.
     */
    int intervalSeconds = 5;


    public static TimeKeeper getInstance() {

        if (instance == null) {
            synchronized (TimeKeeper.class) {
                if (instance == null) {
                    instance = new TimeKeeper();
                }
            }
        }
        return instance;
    }


    /**
     * Currently ignores the given time.
     *
     * @param time Value to store
     */
    public void setCurrentTime(long time) {
    }


    public String currentTimestamp() {
        return String.valueOf(System.currentTimeMillis());
    }


    public void stopTimer() {
        Logger.debugExtra(TAG, "", "stopTimer=> mFutureTask is null: " + (timerFuture == null));
        if (timerFuture != null) {
            // cancel(true) interrupts an update that is running. The future is kept when cancel
            // returns false, for example when the task has already completed.
            boolean cancelled = timerFuture.cancel(true);
            if (cancelled) {
                timerFuture = null;
            }
        }
    }
}
