/*
 * Sends the install-referrer event from its own thread after adding the advertising id and the
 * device id to the given parameters, using the receiver's stored context. Missing ids are sent as
 * empty strings.
 */
package com.meltario.smb.receiver;

import android.text.TextUtils;

import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.events.MetricsTracker;
import com.meltario.freeway.android.events.TrackingOptions;

import java.util.Map;

class ReferralTrackingThread extends Thread
{
    final ReferralBroadcastReceiver receiver;
    final MetricsTracker metrics;
    final Map params;

    ReferralTrackingThread(ReferralBroadcastReceiver receiver, Map params, MetricsTracker metrics)
    {
        super();
        this.receiver = receiver;
        this.params = params;
        this.metrics = metrics;
    }

    @Override
    public void run()
    {
        String mobKey = String.valueOf(params.get(MetricsTracker.EventParam.referer.toString()));
        String advertiserId = AppUtils.fetchAdvertisingId(receiver.context);
        if (advertiserId == null)
            advertiserId = "";

        // The parameter map is changed in place; it is the map built by the receiver for this
        // broadcast.
        params.put(MetricsTracker.EventParam.advertiserId.toString(), advertiserId);

        // A null or empty device id becomes an empty string, so both id keys are always present in
        // the event.
        String imei = AppUtils.getDeviceId(receiver.context);
        if (TextUtils.isEmpty(imei))
            imei = "";

        params.put(MetricsTracker.EventParam.imei.toString(), imei);

        metrics.trackEventInternal(MetricsTracker.EventType.FREEWAY_INSTALL, params, TrackingOptions.Provider.Freeway);
    }
}
