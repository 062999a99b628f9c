/*
 * Periodically sends the bytes earned by the running counter to the server as a reward conversion.
 * A ScheduledMessenger posts to timerHandler, whose UploadMessageCallback calls uploadEarnedBytes
 * unless an upload is running. uploadEarnedBytes moves all unsent bytes into
 * EARNED_BYTES_UPLOAD_IN_PROCCESS, converts them by the saved data rate and sends the request.
 * CounterUploadCallback clears that value and updates the local balance when the server answers.
 * The uploading flag, shared with both callbacks, keeps uploads from overlapping, and start3 must
 * run before any timer method because it sets prefs and the scheduler.
 */
package com.meltario.freeway.android;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;

import com.d.a.a.FileLogger;
import com.d.a.a.LogTags;
import com.d.core.util.Injector;
import com.meltario.freeway.android.catalog.WebApiRequests;
import com.meltario.freeway.android.events.MetricsTracker;
import com.meltario.freeway.android.util.FreewayTypes;
import com.meltario.freeway.android.util.ResultCallback;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Uploads the bytes earned by the running counter to the server on a timer. Bytes of an upload that has not
 * been confirmed stay saved in the preferences and are sent again with the next upload.
 */
public class EarnedBytesUploader implements Injector.Component {
    static final String LOG_TAG = LogTags.formatMessage(LogTags.LogModule.SPON_LIB, "CounterEarningUploader");
    PreferenceStore prefs;
    ResultCallback listener;
    /**
     * Set by the caller before uploadEarnedBytes. It is cleared when there is nothing to send,
     * when the request cannot be started, or by CounterUploadCallback.
     */
    boolean uploading;
    private Handler handler;
    private ScheduledMessenger scheduler;
    private ScheduledFuture<?> uploadTimer;
    /**
     * Built when the object is created, so it is bound to the Looper of the creating thread, which
     * must have one.
     */
    private Handler timerHandler = new Handler(new UploadMessageCallback(this));
    private boolean timerActive;

    public void setListener(ResultCallback listener) {
        this.listener = listener;
    }

    public void clearListener() {
        this.listener = null;
    }

    @Override
    public void start3() {
        handler = new Handler();
        prefs = Injector.get(PreferenceStore.class);
        scheduler = Injector.get(ScheduledMessenger.class);
    }

    public void startUploadTimer() {
        startTimer(0);
    }

    public void startTimer(long delay) {
        FileLogger.logInfo(LOG_TAG, "startTimer initialDelay" + delay);
        // Period in seconds: one day in production, one minute otherwise.
        long seconds = EnvironmentMode.isProduction() ? 86400 : 60;

        // Cancelling the previous timer keeps only one timer running.
        if (uploadTimer != null) {
            uploadTimer.cancel(true);
        }

        timerActive = true;
        // The first upload comes after delay seconds: startUploadTimer passes 0, restartTimer a
        // full period.
        uploadTimer = scheduler.schedulePeriodic(timerHandler, (int) delay, (int) seconds, TimeUnit.SECONDS);
    }

    public void restartTimer() {
        long seconds = EnvironmentMode.isProduction() ? 86400 : 60;
        startTimer(seconds);
    }

    /**
     * Sends what has been earned one last time, unless an upload is already running, before
     * stopping the timer.
     */
    public void stopTimer() {
        if (uploading == false) {
            uploading = true;
            uploadEarnedBytes();
        }
        timerActive = false;
        if (uploadTimer != null) {
            uploadTimer.cancel(true);
        }
    }

    final void uploadEarnedBytes() {
        // bytes of an upload not yet confirmed are sent again together with the newly earned ones
        final long earnedBytes =
                prefs.getLong(PreferenceStore.PreferenceKey.EARNED_COUNTER_BALANCE_IN_BYTES, true)
                        + prefs.getLong(PreferenceStore.PreferenceKey.EARNED_BYTES_UPLOAD_IN_PROCCESS, true);

        // With nothing to send the listener is still told, so its caller gets a result either way.
        if (earnedBytes < 1) {
            // -- not enough bytes to upload
            FileLogger.logInfo(LOG_TAG, "Not uploading earned bytes to server as less then minimum threshold");
            uploading = false;

            if (listener != null) {
                listener.onResult(FreewayTypes.ReferralSource.RUNNING_COUNTER);
            }
        } else {
            FileLogger.logInfo(LOG_TAG, "Uploading earned data in bytes to server: " + earnedBytes);
            // Bytes move to in-process before the request so that an unconfirmed upload is resent:
            // 500 new plus 300 in process sends 800, then saves 0 and 800.
            prefs.putLong(PreferenceStore.PreferenceKey.EARNED_COUNTER_BALANCE_IN_BYTES, 0, true);
            prefs.putLong(PreferenceStore.PreferenceKey.EARNED_BYTES_UPLOAD_IN_PROCCESS, earnedBytes, true);
            double amount = AppUtils.bytesToUnitValue(prefs.getString(PreferenceStore.PreferenceKey.DATA_RATE, true), earnedBytes);
            String valueToShowOnMessage = AppUtils.formatNumberWithDigits(8, 8, false, amount);

            try {
                // With no current activity the callback gets a null dialog manager and a null
                // activity.
                final DialogManager dialogManager = (BaseFreewayApplication.currentActivity == null) ? null : BaseFreewayApplication.currentActivity.dialogManager;
                Activity owningActivity = BaseFreewayApplication.currentActivity;
                CounterUploadCallback callback = new CounterUploadCallback(this, handler, dialogManager, owningActivity, true, amount, valueToShowOnMessage);
                WebApiRequests.promoRewardConversionCallback(callback, "RUNNING_COUNTER", String.valueOf(earnedBytes),
                        new WebApiRequests.RequestOptions(prefs, true, false), true);
            } catch (InterruptedException e) {
                // The in-process bytes stay saved, so the next upload includes them.
                uploading = false;
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds amount to the counter balance saved for the current phone number. An empty or
     * unparsable saved value counts as 0, so "1.5" plus 0.25 saves 1.75 as formatted by
     * formatNumberWithDigits.
     */
    void updateBalance(double amount) {
        String balance = currentBalance();
        double totalAmount = 0;
        if (TextUtils.isEmpty(balance) == false) {
            try {
                totalAmount = Double.parseDouble(balance);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        totalAmount += amount;
        balance = AppUtils.formatNumberWithDigits(8, 8, false, totalAmount);
        prefs.putString(balancePrefKey(), balance, true);
    }

    void sendCreditsEvent(String amount) {
        MetricsTracker metrics = Injector.get(MetricsTracker.class);
        Map<String, Object> props = new HashMap<String, Object>();
        props.put(MetricsTracker.EventParam.type.toString(), FreewayTypes.RewardType.COUNTER.toString());
        props.put(MetricsTracker.EventParam.amount.toString(), amount);
        props.put(MetricsTracker.EventParam.totalAmount.toString(), currentBalance());
        metrics.trackEventWithProperties(MetricsTracker.EventType.CREDITS_EARNED, props);
    }

    private String balancePrefKey() {
        final String postfix = FreewayTypes.CreditMetric.TOTAL_EARNED_BALANCE_FROM_COUNTER.toString();
        final String cc = prefs.getString(PreferenceStore.PreferenceKey.COUNTRY_CODE, true);
        String phoneNumber = prefs.getString(PreferenceStore.PreferenceKey.PHONE_NUMBER, true);
        // The counter balance is kept per country code and phone number.
        return cc + phoneNumber + postfix;
    }

    private String currentBalance() {
        final String key = balancePrefKey();
        return prefs.getString(key, "0", true);
    }
}
