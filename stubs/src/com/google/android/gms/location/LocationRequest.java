/* Stand-in for the Google Play services LocationRequest (the store SDK is not on Maven Central). */
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long interval = 60000;
    long fastestInterval = 30000;
    int priority = PRIORITY_HIGH_ACCURACY;

    /** setInterval */
    public LocationRequest a(long intervalMs) {
        interval = intervalMs;
        return this;
    }

    /** setFastestInterval */
    public LocationRequest b(long intervalMs) {
        fastestInterval = intervalMs;
        return this;
    }

    /** setPriority */
    public LocationRequest a(int priority) {
        this.priority = priority;
        return this;
    }
}
