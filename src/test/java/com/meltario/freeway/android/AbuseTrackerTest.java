package com.meltario.freeway.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.d.core.app.ContextApplication;
import com.meltario.freeway.android.PreferenceStore.PreferenceKey;
import com.meltario.stubs.server.StubServer;

import org.json.JSONObject;
import org.junit.Test;

public class AbuseTrackerTest extends ServerTestBase {

    @Test
    public void aRootedDeviceIsReportedWithTheUserToken() throws Exception {
        signedIn("1", "5550015");
        String token = prefs.getString(PreferenceKey.APP_AUTH_TOKEN, true);

        AbuseTracker.getInstance(ContextApplication.getContext()).reportParallelOrRoot(false, true);
        AppTestSupport.await(() -> StubServer.userData(token) != null);

        JSONObject data = StubServer.userData(token).getJSONObject("data");
        assertTrue(data.getBoolean("isRootDevice"));
        assertFalse(data.has("isRunningInParallelSpace"));
    }
}
