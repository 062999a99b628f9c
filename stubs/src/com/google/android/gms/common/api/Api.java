/* Stand-in for the Google Play services Api token (the store SDK is not on Maven Central). */
package com.google.android.gms.common.api;

public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
