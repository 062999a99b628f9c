/*
 * Base for event trackers, holding the PreferenceStore and an EventCallback that subclasses invoke
 * when sending an event fails.
 */
package com.meltario.freeway.android.events;

import com.meltario.freeway.android.PreferenceStore;

public class EventTrackerBase {

    public interface EventCallback {
        void onEvent (TrackingOptions.SendPolicy policy, String eventName, TrackingOptions.Provider controller);
    }

    public void setCallback(EventCallback callback) {
        this.callback = callback;
    }

    protected PreferenceStore settings;
    /**
     * Null until setCallback is called. Subclass failure paths call it directly, so it must be set
     * before sending.
     */
    protected EventCallback callback;

    public EventTrackerBase(PreferenceStore settings) {

        this.settings = settings;
    }

}
