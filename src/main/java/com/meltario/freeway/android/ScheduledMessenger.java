package com.meltario.freeway.android;

import android.os.Handler;

import com.d.core.util.Injector;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ScheduledMessenger implements Injector.Component {

    /**
     * The initial pool size for the scheduled executor
     */
    private int poolSize = 2;

    /**
     * The executor used for scheduling periodic and one time tasks
     */
    private ScheduledExecutorService executor = new ScheduledThreadPoolExecutor(poolSize);

    /**
     * Start the dependency injected component
     */
    @Override
    public void start3() {

    }

    public ScheduledFuture<Void> scheduleOnce(Handler handler, int delay, TimeUnit units) {
        return executor.schedule(new DelayedMessageTask(this, handler), delay, units);
    }

    public ScheduledFuture<?> schedulePeriodic(Handler handler, int initialDelay, int delay, TimeUnit units) {
        return executor.scheduleAtFixedRate(new PeriodicMessageTask(this, handler), initialDelay, delay, units);
    }
}
