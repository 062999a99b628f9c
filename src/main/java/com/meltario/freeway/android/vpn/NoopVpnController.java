/*
 * Controller chosen for Roamfree builds: both actions do nothing and isRunning always reports
 * false.
 */
package com.meltario.freeway.android.vpn;

import android.content.Context;

class NoopVpnController extends VpnController {

    @Override
    public void loadVendingUids(Context context) {

    }

    @Override
    public boolean isRunning() {
        return false;
    }

    @Override
    public void refresh() {

    }
}
