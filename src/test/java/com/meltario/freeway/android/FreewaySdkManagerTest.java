package com.meltario.freeway.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.d.core.util.Injector;
import com.meltario.freeway.android.PreferenceStore.PreferenceKey;

import org.json.JSONObject;
import org.junit.Test;

public class FreewaySdkManagerTest extends ServerTestBase {

    @Test
    public void initializingTheSdkOpensTheSessionAndRemembersTheOperator() throws Exception {
        // Signed in on the Demo Mobile SIM; the SDK was started as the service starts it.
        signedIn("1", "5550010");
        FreewaySdkManager sdk = Injector.get(FreewaySdkManager.class);

        assertTrue(sdk.isSdkInitialized());
        AppTestSupport.await(() -> prefs.getString(PreferenceKey.OPERATOR_INFO, true) != null);
        JSONObject operator = new JSONObject(prefs.getString(PreferenceKey.OPERATOR_INFO, true));
        assertEquals("310", operator.getString("mcc"));
        assertEquals("410", operator.getString("mnc"));
        assertTrue(sdk.checkOperatorInfoMatch());

        sdk.stopSdk();
        assertEquals(false, sdk.isSdkInitialized());
    }
}
