/*
 * Applies an HTTPS toggle from LauncherFragment in three places: it persists the choice under
 * USE_HTTPS, then passes the same flag to ApiUrls and to VpnFacade so both pick up the new mode.
 */
package com.meltario.freeway.android.ui.fragments;

import android.widget.CompoundButton;

import com.d.a.a.FileLogger;
import com.meltario.freeway.android.PreferenceStore;
import com.meltario.freeway.android.catalog.ApiUrls;
import com.meltario.vpn.control.VpnFacade;

class HttpsCheckListener implements CompoundButton.OnCheckedChangeListener {
    final LauncherFragment fragment;
    HttpsCheckListener(LauncherFragment fragment) {
        this.fragment = fragment;
    }

    @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        FileLogger.logInfo(LauncherFragment.TAG, "https onCheckedChanged is called: " + isChecked);
        fragment.settings.putBoolean(PreferenceStore.PreferenceKey.USE_HTTPS, isChecked, true);
        // Both calls are static, so they do not depend on this listener's fragment instance.
        ApiUrls.setSecure(isChecked);
        VpnFacade.setHttpsMode(isChecked);
    }
}
