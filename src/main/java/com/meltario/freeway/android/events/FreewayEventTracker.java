/*
 * Sends event data to the freeway back-end through WebApiRequests.logEvent, with a TrackingRequest
 * handling the response. When the request is interrupted here, or fails or errors in
 * TrackingRequest, the inherited callback is told the policy and event name, with
 * Provider.Freeway.
 */
package com.meltario.freeway.android.events;

import com.d.a.a.LogTags;
import com.meltario.freeway.android.ApiCallback;
import com.meltario.freeway.android.BaseFreewayApplicationLib;
import com.meltario.freeway.android.PreferenceStore;
import com.meltario.freeway.android.catalog.WebApiRequests;

import org.json.JSONObject;

class FreewayEventTracker extends EventTrackerBase {
    static final String logTag = LogTags.formatMessage(
            LogTags.LogModule.SPON_LIB, "FreewayEventTracker");

    public FreewayEventTracker(PreferenceStore settings) {
        super(settings);
    }
    public void send( String data, final TrackingOptions.SendPolicy mode, final String eventName) {
        try {
            com.meltario.freeway.android.ui.BaseActivity currentActivity = BaseFreewayApplicationLib.currentActivity;
            // There may be no current activity. In that case the activity and its dialog manager
            // are passed as null, and the handler is always null.
            ApiCallback<JSONObject> trackingRequest = new TrackingRequest(this, null, currentActivity != null ? currentActivity.dialogManager : null,
                    currentActivity, true, mode, eventName);

            WebApiRequests.logEvent(trackingRequest, data, new WebApiRequests.RequestOptions(settings, false, false), true);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
            // Interruption is reported the same way as a failed response, so the callback gets one
            // kind of signal for every Freeway send that does not succeed.
            callback.onEvent(mode, eventName, TrackingOptions.Provider.Freeway);
        }
    }
}
