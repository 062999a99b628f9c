/*
 * Base for eligibility checks that run on a schedule and push state changes to one listener.
 * Subclasses supply the Runnable through createRunnable, and reschedule cancels any current task
 * and starts a new one at a fixed 60-second rate on a one-thread executor. Tasks read the forced
 * flags on the executor thread and report through notifyState, which calls the listener on that
 * same thread.
 */
package com.meltario.vpn.eligibility;

import android.content.Context;
import android.os.Handler;

import com.d.a.a.LogTags;
import com.d.a.a.LogTags.LogModule;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

abstract class EligibilityVerifier {
    private static final String logTag = LogTags.formatMessage(LogModule.VPN_LIB, "EligibilityVerifier");
    private final Context context;
    private ScheduledThreadPoolExecutor executor = null;
    private final int intervalSeconds = 60;
    private final Handler handler;
    private StateListener listener = null;
    protected boolean primaryForced;
    protected boolean secondaryForced;
    private ScheduledFuture<?> scheduledTask;
    private VerifierState state;
    private int threadCount = 1;

    public interface StateListener {
        void onStateChanged(VerifierState verifierState, String message);
    }

    public enum VerifierState {
        MANIFEST_VERIFIED,
        MANIFEST_FORCE_VERIFIED,
        MANIFEST_NOT_VERIFIED,
        MANIFEST_VERIFY_ERROR,
        MANIFEST_VERIFY_ERROR_TOKEN_EXPIRED,
        MANIFEST_IDLE_STATE,
        MANIFEST_NO_STATE_INFO
    }

    /**
     * @return the task that the executor runs every interval to check eligibility
     */
    protected abstract Runnable createRunnable();

    public EligibilityVerifier(Context context) {
        this.state = VerifierState.MANIFEST_NOT_VERIFIED;
        this.executor = new ScheduledThreadPoolExecutor(threadCount);
        // Handler() with no arguments binds to the constructing thread's Looper, so the
        // constructor must run on a thread that has one.
        this.handler = new Handler();
        this.context = context;
    }

    public void setPrimaryForced(boolean value) {
        this.primaryForced = value;
        // Setting one flag to true clears the other, so after any setter call the two are not both
        // true; setting a flag to false leaves the other one unchanged.
        if (this.primaryForced) {
            this.secondaryForced = false;
        }
        if (this.scheduledTask != null) {
            reschedule();
        }
    }

    public boolean isPrimaryForced() {
        return this.primaryForced;
    }

    protected void setListener(StateListener listener) {
        this.listener = listener;
    }

    protected void clearListener(StateListener listener) {
        this.listener = null;
    }

    public void reschedule() {
        cancelScheduled();
        scheduleVerification();
    }

    private void scheduleVerification() {
        // Zero initial delay makes the first check run at once. Runs of one task never overlap,
        // and a run that throws stops all later runs.
        this.scheduledTask = this.executor.scheduleAtFixedRate(createRunnable(), 0, (long) this.intervalSeconds, TimeUnit.SECONDS);
    }

    public void cancelScheduled() {
        // cancel(true) interrupts a check that is in progress. The reference is dropped only when
        // cancel succeeds, and the state is reset without notifying the listener.
        if (this.scheduledTask != null && this.scheduledTask.cancel(true)) {
            this.scheduledTask = null;
        }
        this.state = VerifierState.MANIFEST_NO_STATE_INFO;
    }

    protected void notifyState(VerifierState newState, String extra) {
        this.state = newState;
        if (this.listener != null) {
            this.listener.onStateChanged(this.state, extra);
        }
    }

    public boolean isSecondaryForced() {
        return this.secondaryForced;
    }

    public void setSecondaryForced(boolean value) {
        this.secondaryForced = value;
        if (this.secondaryForced) {
            this.primaryForced = false;
        }
        if (this.scheduledTask != null) {
            reschedule();
        }
    }
}
