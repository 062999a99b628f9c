package com.meltario.freeway.android.events;

public class TrackingOptions {

    public enum SendPolicy {
        ImmediateEvents,
        WifiBasedEvents,
        TimerBasedEvents,
        AccumulateBasedEvents
    }

    public enum Provider {
        Freeway, // freeway back-end
        CleverTap, // clever tap SDK
        AppsFlyer, // appsflyer SDK
        Appsee,  // Appsee SDK
        /**
         * Not a destination itself. ErrorReporter passes it to send an error to every provider.
         */
        All // used to indicate all providers at once instead of a specific one
    }

}
