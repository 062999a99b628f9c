/*
 * Captures the install referrer once. Unless a referrer is already saved, each broadcast is first
 * forwarded to the attribution SDK's receiver. Then, only for the store's install-referrer action,
 * the referrer extra is URL-decoded, saved in preferences and sent for tracking on a separate
 * thread. Each step is logged and also passed to the toast helper.
 */
package com.meltario.smb.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import attribution.sdk.receiver.InstallReferrerReceiver;

import com.d.a.a.FileLogger;
import com.d.a.a.LogTags;
import com.d.core.util.Injector;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.PreferenceStore;
import com.meltario.freeway.android.events.MetricsTracker;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class ReferralBroadcastReceiver extends BroadcastReceiver {

    private static final String logTag = LogTags.formatMessage(LogTags.LogModule.COMMON_UI, "ReferralBroadcastReceiver");
    private static final String shortLogTag = LogTags.formatMessage(LogTags.LogModule.COMMON_UI, "RBR");

    // Taken when a broadcast arrives: the receiver object may be made before the application
    // has bound its components (Robolectric makes the manifest's receivers first).
    private PreferenceStore prefs;
    /**
     * Stored on each broadcast so the tracking thread can use it to read the advertising and
     * device ids.
     */
    Context context;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        prefs = Injector.get(PreferenceStore.class);
        // A null store skips this guard, so the referrer is still processed but, further down, not
        // saved.
        if (prefs != null && !TextUtils.isEmpty(prefs.getString(PreferenceStore.PreferenceKey.FREEWAY_INSTALLED_REFFEREL, true)))
            return;

        this.context = context;

        // Forwarding happens before the action check, so the SDK receiver also sees broadcasts
        // that this class goes on to reject.
        new InstallReferrerReceiver().onReceive(context, intent);
        Log.i(shortLogTag, "RBRR");
        FileLogger.logInfo(logTag, "Broadcast Received inside referrel block");
        AppUtils.showToast("Broadcast Received inside referrel block", Toast.LENGTH_SHORT, true);

        String action = intent.getAction();
        if (TextUtils.isEmpty(action) || !TextUtils.equals(action, "com.android.vending.INSTALL_REFERRER")) {
            Log.i(shortLogTag, "RBRRF");
            if (!TextUtils.isEmpty(action)){
                FileLogger.logInfo(logTag, "Received action is not same. Received action is: " + action);
                AppUtils.showToast("Received action is not same. Received action is: " + action, Toast.LENGTH_SHORT, true);
            }else{
                FileLogger.logInfo(logTag, "Received action is empty");
                AppUtils.showToast("Received action is empty", Toast.LENGTH_SHORT, true);
            }
            return;
        }
        Log.i(shortLogTag, "RBRRS");
        FileLogger.logInfo(logTag, "INSTALL_REFERRER action Received :)");
        AppUtils.showToast("INSTALL_REFERRER action Received :)", Toast.LENGTH_SHORT, true);

        try
        {
            final String decode = "UTF-8";
            final String referer = "referrer";
            String referrel = intent.getStringExtra(referer);
            // A null extra makes the decode throw, which the catch below logs. The decoded text is
            // what goes out as the referer parameter; for example, a%3Db%26c%3Dd decodes to
            // a=b&c=d.
            referrel = URLDecoder.decode(referrel, decode);

            FileLogger.logInfo(logTag, "Received referrer is: " + referrel);
            AppUtils.showToast("Received referrer is: " + referrel, Toast.LENGTH_SHORT, true);

            MetricsTracker metricsTracker = Injector.get(MetricsTracker.class);
            Map<String, Object> params = new HashMap<>();
            params.put(MetricsTracker.EventParam.referer.toString(), referrel);

            // Saving here is what makes the guard at the top skip every later broadcast.
            if (prefs != null) {
                prefs.putString(PreferenceStore.PreferenceKey.FREEWAY_INSTALLED_REFFEREL, referrel, true);
                FileLogger.logInfo(logTag, "saved referrer in preference");
                AppUtils.showToast("saved referrer in preference", Toast.LENGTH_SHORT, true);
            } else {
                FileLogger.logInfo(logTag, "Preference instance is null so not able to save referrer");
                AppUtils.showToast("Preference instance is null so not able to save referrer", Toast.LENGTH_SHORT, true);
            }

            // Tracking runs on its own thread, which adds the advertising and device ids to the
            // parameters before sending.
            if (metricsTracker != null) {
                trackReferrer(metricsTracker, params);
                FileLogger.logInfo(logTag, "Install referrer has been sent");
                Log.i(shortLogTag, "FIES");
                AppUtils.showToast("Install referrer has been sent", Toast.LENGTH_SHORT, true);
            } else {
                FileLogger.logInfo(logTag, "FreewayMetricsTracker instance is null");
                AppUtils.showToast("FreewayMetricsTracker instance is null", Toast.LENGTH_SHORT, true);
            }

        } catch (Exception e) {
            // An exception in decoding, saving or starting the tracker is logged and shown, and
            // the broadcast ends with no retry.
            e.printStackTrace();
            FileLogger.logInfo(logTag, "Got exception " + e);
            AppUtils.showToast("Got exception " + e, Toast.LENGTH_SHORT, true);

        }
    }

    /**
     * Starts the tracking thread with this receiver so it can reach the context stored for the
     * broadcast.
     */
    private void trackReferrer(MetricsTracker metricsTracker, Map<String, Object> params)
    {
        new ReferralTrackingThread(this, params, metricsTracker).start();
    }

}
