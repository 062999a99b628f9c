/* Stand-in for the Google Play services LocationSettingsResult (the store SDK is not on Maven Central). */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Status;

public class LocationSettingsResult {
    private final Status status;

    public LocationSettingsResult(Status status) {
        this.status = status;
    }

    /** getStatus */
    public Status a() {
        return status;
    }

    /** getLocationSettingsStates: not kept by the stand-in. */
    public Object b() {
        return null;
    }
}
