/* Stand-in for the Google Play services ResultCallback (the store SDK is not on Maven Central). */
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
