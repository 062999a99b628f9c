/* Stand-in for the Google Play services LocationSettingsRequest (the store SDK is not on Maven Central). */
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public class LocationSettingsRequest {
    final List<LocationRequest> requests;

    LocationSettingsRequest(List<LocationRequest> requests) {
        this.requests = requests;
    }

    public static class Builder {
        private final List<LocationRequest> requests = new ArrayList<>();

        public Builder addLocationRequest(LocationRequest request) {
            requests.add(request);
            return this;
        }

        /** setAlwaysShow */
        public Builder a(boolean alwaysShow) {
            return this;
        }

        /** build */
        public LocationSettingsRequest a() {
            return new LocationSettingsRequest(requests);
        }
    }
}
