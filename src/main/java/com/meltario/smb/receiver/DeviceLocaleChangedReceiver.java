/*
 * Reapplies the app's locale whenever a broadcast arrives and, for a locale change with a stored
 * auth token, refreshes locale-dependent data. When the device-locale preference is on, the
 * device's current language and hyphenated locale are first copied into preferences. The app
 * locale is then set from the stored language and region either way, so a stored locale is kept
 * when the device-locale preference is off.
 */
package com.meltario.smb.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.d.core.util.Injector;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.MetaDataManager;
import com.meltario.freeway.android.PreferenceStore;
import com.meltario.freeway.android.TopUpDenominationManager;
import com.meltario.freeway.android.events.MetricsTracker;
import com.meltario.freeway.android.util.StepListener;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DeviceLocaleChangedReceiver extends BroadcastReceiver {
    public DeviceLocaleChangedReceiver() {
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        AppUtils.showToast("Current locale in Standard Format: " + AppUtils.getLocaleHyphenated(), Toast.LENGTH_SHORT, true);
        PreferenceStore prefs = Injector.get(PreferenceStore.class);
        boolean deviceLocaleActive = prefs.getBoolean(PreferenceStore.PreferenceKey.IS_DEVICE_LOCALE_ACTIVE, true);
        if (deviceLocaleActive) {
            prefs.putString(PreferenceStore.PreferenceKey.CURRENT_ACTIVE_LOCALE, Locale.getDefault().getLanguage(), true);
            prefs.putString(PreferenceStore.PreferenceKey.CURRENT_ACTIVE_LOCALE_IN_STANDARD_FORMAT, AppUtils.getLocaleHyphenated(), true);
        }
        // Read back from preferences rather than from Locale.getDefault(), so with the
        // device-locale preference off the previously stored language is the one applied.
        String language = prefs.getString(PreferenceStore.PreferenceKey.CURRENT_ACTIVE_LOCALE, true);
        String region = AppUtils.getLocaleRegion(prefs);
        AppUtils.setAppLocale(language, region, context);
        // Only the locale-change action with a non-empty token triggers the refresh; other actions
        // still get the locale reapplied above.
        if (Intent.ACTION_LOCALE_CHANGED.equals(intent.getAction()) && !TextUtils.isEmpty(prefs.getString(PreferenceStore.PreferenceKey.APP_AUTH_TOKEN, true))) {
            Injector.get(TopUpDenominationManager.class).refreshIfNeeded(false);
            reportUserProperties(prefs);
            MetaDataManager manager = Injector.get(MetaDataManager.class);
            // Offers are flagged for checking before the metadata request, which passes no step
            // listener.
            manager.setCheckOffers(true);
            manager.setMetaData((StepListener) null);
        }

    }

    /**
     * Sends the stored user id and the current locale as custom data to the metrics tracker.
     */
    private void reportUserProperties(PreferenceStore prefs) {
        MetricsTracker metricsTracker = Injector.get(MetricsTracker.class);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("Identity", prefs.getString(PreferenceStore.PreferenceKey.APP_USER_ID, true));
        params.put("Prefered Language", AppUtils.getCurrentLocale());
        metricsTracker.sendCustomData(params);
    }
}
