/*
 * Periodically asks the server for the status of active sponsored rewards. startTimer schedules a
 * repeating message to callbackHandler, whose StatusMessageCallback either sends the status
 * request with the catalog's active sponsored ids or stops the timer when there is nothing to ask.
 * start3 must run first to obtain the catalog manager, preference store and scheduler.
 * ConversionUrlCallback restarts the timer after each successful conversion.
 */
package com.meltario.freeway.android;

import android.os.Handler;

import com.d.a.a.LogTags;
import com.d.core.util.Injector;
import com.meltario.freeway.android.catalog.WebApiRequests;
import com.meltario.freeway.android.catalog.WebApiRequests.RequestOptions;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class RewardStatusManager implements Injector.Component {

    protected static final String TAG = LogTags.formatMessage(LogTags.LogModule.SPON_LIB,
            "RewardStatusManager");
    PreferenceStore rewardStore;
    private ScheduledFuture<?> scheduledTask;
    private ScheduledMessenger scheduler;
    CatalogManager catalogManager;
    /**
     * Both Handlers bind to the Looper of the thread that constructs this object.
     */
    private Handler callbackHandler = new Handler(new StatusMessageCallback(this));
    private final Handler mainHandler = new Handler();
    private boolean running;

    @Override
    public void start3() {
        this.catalogManager = Injector.get(CatalogManager.class);
        this.rewardStore = Injector.get(PreferenceStore.class);
        this.scheduler = Injector.get(ScheduledMessenger.class);
    }

    /**
     * Polls every 30 s outside production and every 1800 s in production, starting with no delay;
     * any previous schedule is cancelled first so only one schedule is kept.
     */
    public void startTimer() {
        long interval;
        if (EnvironmentMode.isNotProduction()) {
            interval = 30;
        } else {
            interval = 1800;
        }
        long intervalInSec = interval;
        if (this.scheduledTask != null) {
            this.scheduledTask.cancel(true);
        }
        this.scheduledTask = this.scheduler
                .schedulePeriodic(this.callbackHandler, 0, (int) intervalInSec, TimeUnit.SECONDS);
        // running becomes true only if the scheduler returned a task.
        if (this.scheduledTask != null) {
            this.running = true;
        }
    }

    /**
     * If no task was ever scheduled, this does nothing and running stays as it is.
     */
    public void stopTimer() {
        if (this.scheduledTask != null) {
            this.running = false;
            this.scheduledTask.cancel(true);
        }
    }

    public boolean isRunning() {
        return this.running;
    }

    /**
     * The response is handled by RewardStatusCallback on mainHandler; an interrupted enqueue is
     * only logged, and the next timer tick tries again.
     */
    public void sendStatus(String sponsoredIds) {
        try {
            WebApiRequests
                    .getRewardStatus(new RewardStatusCallback(this, this.mainHandler,
                                    BaseFreewayApplicationLib.currentActivity == null ? null : BaseFreewayApplicationLib.currentActivity.dialogManager,
                                    BaseFreewayApplicationLib.currentActivity, true), sponsoredIds,
                            new RequestOptions(this.rewardStore, true,
                                    false), true);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
