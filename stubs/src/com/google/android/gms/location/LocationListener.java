/* Stand-in for the Google Play services location listener (the store SDK is not on Maven Central). */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
