package com.meltario.freeway.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.d.core.util.Injector;
import com.meltario.freeway.android.PreferenceStore.PreferenceKey;

import org.junit.Test;

public class CountrySupportCheckerTest extends ServerTestBase {

    @Test
    public void pollingLearnsTheCountryIsSupportedAndAppliesTheClientConfig() throws Exception {
        signedIn("1", "5550002");
        prefs.putBoolean(PreferenceKey.IS_COUNTRY_SUPPORTED, false, true);
        ConfigParams config = Injector.get(ConfigParams.class);

        Injector.get(CountrySupportChecker.class).ensurePolling();
        AppTestSupport.await(() -> prefs.getBoolean(PreferenceKey.IS_COUNTRY_SUPPORTED, true));

        assertTrue(prefs.getBoolean(PreferenceKey.IS_ELIGIBILITY_LOGIC_TYPE_AVAILABLE, true));
        assertEquals("support@example.com", config.getParam(ConfigParams.ParamKey.supportEmailAddress));
        assertEquals("support@example.com", AppUtils.getSupportEmail());
        assertTrue(AppUtils.isTemperatureCelsius());
        // Keys the server leaves out keep their defaults.
        assertEquals("50,80,100", config.getParam(ConfigParams.ParamKey.dataPassNotification));
    }
}
