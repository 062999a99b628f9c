package com.meltario.freeway.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.d.core.util.Injector;
import com.meltario.freeway.android.PreferenceStore.PreferenceKey;
import com.meltario.stubs.server.StubServer;

import org.json.JSONObject;
import org.junit.Test;

public class TopUpStatusManagerTest extends ServerTestBase {

    @Test
    public void pollingATopUpDeliversItEndsThePendingClaimAndKeepsTheBalance() throws Exception {
        signedIn("1", "5550006");
        String token = prefs.getString(PreferenceKey.APP_AUTH_TOKEN, true);
        // The top-up screen asks for a top-up of the whole starting balance and marks it pending.
        JSONObject topup = new JSONObject(AppTestSupport.post(StubServer.baseUrl() + "/scspsd/v2/topup",
                "token=" + token + "&id=3006&type=1&amount=1"));
        int topupId = topup.getInt("topupId");
        Injector.get(PendingClaimTracker.class).addPending(false, topupId);
        prefs.putString(PreferenceKey.BALANCE, "1.00", true);

        Injector.get(TopUpStatusManager.class).requestTopupStatus(topupId);
        AppTestSupport.await(() -> !prefs.getString(PreferenceKey.PENDING_TOPUP_LIST, true).contains(String.valueOf(topupId)));

        assertEquals(0.0, Double.parseDouble(prefs.getString(PreferenceKey.BALANCE, true)), 1e-9);
        assertFalse(AppUtils.parseIntegerList(prefs.getString(PreferenceKey.PENDING_TOPUP_LIST, true)).contains(topupId));
    }
}
