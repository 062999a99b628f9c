/*
 * Polls the status of a pending top-up on a repeating schedule. startPolling hands pollHandler,
 * whose callback is a TopUpStatusHandlerCallback, to the injected scheduler. That callback calls
 * either stopPolling or requestTopupStatus, and a TopUpStatusResponseHandler handles the reply.
 * start3 must run first to set the catalog manager, preferences and scheduler.
 */
package com.meltario.freeway.android;

import android.os.Handler;

import com.d.a.a.FileLogger;
import com.d.a.a.LogTags;
import com.d.core.util.Injector;
import com.meltario.freeway.android.catalog.WebApiRequests;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class TopUpStatusManager implements Injector.Component {
	protected static final String TAG = LogTags.formatMessage(LogTags.LogModule.SPON_LIB, "TopUpStatusManager");

	CatalogManager catalogManager;
	PreferenceStore settings;
	private ScheduledFuture<?> refreshFuture;
	/**
	 * Both handlers are created with the instance, so they use the looper of the thread that
	 * constructs it.
	 */
	private Handler pollHandler = new Handler(new TopUpStatusHandlerCallback(this));
	private boolean refreshing;
	private ScheduledMessenger scheduler;
	private final Handler requestHandler = new Handler();

	@Override
	public void start3() {
		catalogManager = Injector.get(CatalogManager.class);
		settings = Injector.get(PreferenceStore.class);
		scheduler = Injector.get(ScheduledMessenger.class);
	}

	public enum TopUpStatus {
		PENDING, COMPLETED, ERROR
	}

	public boolean isRefreshing() {
		return refreshing;
	}

	public void startPolling() {
		int interval;
		if (EnvironmentMode.isNotProduction()) {
			interval = 30; // seconds
		} else {
			// Production polls every 1800 seconds (30 minutes); the first poll fires with no
			// delay.
			interval = 30 * 60;
		}

		// Cancelling the previous future leaves only one periodic poll alive when startPolling is
		// called again.
		if (refreshFuture != null) {
			refreshFuture.cancel(true);
		}

		refreshFuture = scheduler.schedulePeriodic(pollHandler, 0, interval, TimeUnit.SECONDS);
		if (refreshFuture != null) {
			refreshing = true;
		}
	}

	public void stopPolling() {
		// Without a started poll this does nothing; the cancelled future stays in the field.
		if (refreshFuture != null) {
			refreshing = false;
			refreshFuture.cancel(true);
		}
	}


	/**
	 * The result goes to catalogManager through TopUpStatusResponseHandler. An interrupt drops only this
	 * one poll.
	 */
	public void requestTopupStatus(int topupId) {
		FileLogger.logInfo(TAG, "Topup Id requestTopupStatus" + topupId);

		try {
			WebApiRequests.getTopupStatus(new TopUpStatusResponseHandler(this, requestHandler, BaseFreewayApplicationLib.currentActivity == null ? null: BaseFreewayApplicationLib.currentActivity.dialogManager,
					BaseFreewayApplicationLib.currentActivity,
					true,
					topupId),
					String.valueOf(topupId),
					new WebApiRequests.RequestOptions(settings, true, false), true);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
