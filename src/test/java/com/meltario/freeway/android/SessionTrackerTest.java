package com.meltario.freeway.android;

import static org.junit.Assert.assertTrue;

import com.d.core.app.ContextApplication;
import com.d.core.util.Injector;
import com.meltario.freeway.android.PreferenceStore.PreferenceKey;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class SessionTrackerTest extends ServerTestBase {

    private List<String> queuedEvents() throws Exception {
        List<String> names = new ArrayList<>();
        for (PreferenceKey queue : new PreferenceKey[]{PreferenceKey.IMMEDIATE_EVENTS, PreferenceKey.TIMER_BASED_EVENTS,
                PreferenceKey.ACCUMULATE_EVENTS, PreferenceKey.WIFI_BASED_EVENTS}) {
            String stored = prefs.getString(queue, true);
            JSONArray events = stored == null ? null : new JSONObject(stored).optJSONArray("Freeway");
            for (int i = 0; events != null && i < events.length(); i++) {
                names.add(events.getJSONObject(i).optString("eventName"));
            }
        }
        return names;
    }

    @Test
    public void leavingATrackedAppReportsItsSession() throws Exception {
        signedIn("1", "5550014");
        loadCatalogue();
        // Chatter ran under an offer before: its usage history makes it a tracked app.
        String user = prefs.getString(PreferenceKey.APP_USER_ID, true);
        JSONObject history = new JSONObject().put("com.example.chatter",
                new JSONObject().put("campaignId", 201).put("contentId", 101).put("totalNonSponUsage", 0));
        prefs.putString(PreferenceKey.NON_SPONSORED_STATS, new JSONObject().put(user, new JSONObject()
                .put("Upload", new JSONObject()).put("collect", new JSONObject())
                .put("total_nonspon_stats", history)).toString(), true);
        SessionTracker sessions = Injector.get(SessionTracker.class);
        sessions.start();

        sessions.onForeground("com.example.chatter");
        Thread.sleep(50);
        sessions.onForeground(ContextApplication.getContext().getPackageName());

        AppTestSupport.await(() -> queuedEvents().contains("APP_SESSION_TIME_SUMMARY"));
        assertTrue(queuedEvents().contains("APP_SESSION_TIME_DETAILED"));
    }
}
