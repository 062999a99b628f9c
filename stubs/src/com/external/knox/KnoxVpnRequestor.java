package com.external.knox;

import android.app.Activity;

/**
 * Stand-in for the device vendor's enterprise VPN activation, which is not available here.
 * VpnFacade asks it to activate before VpnService.prepare on restricted devices; this stand-in
 * activates nothing, so prepare alone decides about consent.
 */
public class KnoxVpnRequestor {

    private final Activity activity;

    public KnoxVpnRequestor(Activity activity) {
        this.activity = activity;
    }

    public void activate(boolean enable) {
    }
}
