package com.meltario.freeway.android.events;

import static org.junit.Assert.assertEquals;
import static com.meltario.freeway.android.TestModules.waitFor;

import com.d.core.util.Injector;
import com.meltario.freeway.android.ConfigParams;
import com.meltario.freeway.android.PreferenceStore;
import com.meltario.freeway.android.PreferenceStore.PreferenceKey;
import com.meltario.freeway.android.R;
import com.meltario.freeway.android.TestModules;
import com.meltario.stubs.server.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MetricsTrackerTest {

    private MetricsTracker tracker;
    private PreferenceStore prefs;
    private int before;

    @Before
    public void setUp() throws Exception {
        TestModules.bind();
        prefs = Injector.get(PreferenceStore.class);
        Injector.get(ConfigParams.class).updateParams(new JSONObject().put("isFreewayEventEnabled", "true"));
        tracker = Injector.get(MetricsTracker.class);
        tracker.setCanUploadEvents(true);
        // Earlier tests share the tracker: send what they left, then count from here.
        TestModules.startServer();
        for (TrackingOptions.SendPolicy policy : TrackingOptions.SendPolicy.values()) {
            tracker.uploadEventsToServer(policy);
        }
        waitFor(() -> queued(PreferenceKey.IMMEDIATE_EVENTS).isEmpty() && queued(PreferenceKey.TIMER_BASED_EVENTS).isEmpty()
                && queued(PreferenceKey.ACCUMULATE_EVENTS).isEmpty() && queued(PreferenceKey.WIFI_BASED_EVENTS).isEmpty());
        int settled;
        do {
            settled = StubServer.eventsReceived();
            Thread.sleep(300);
        } while (settled != StubServer.eventsReceived());
        before = settled;
    }

    private int sent() {
        return StubServer.eventsReceived() - before;
    }

    @After
    public void tearDown() {
        StubServer.stop();
    }

    /** The event names waiting in one send queue of the Freeway provider. */
    private List<String> queued(PreferenceKey queue) throws Exception {
        List<String> names = new ArrayList<>();
        String stored = prefs.getString(queue, true);
        JSONArray events = stored == null ? null : new JSONObject(stored).optJSONArray("Freeway");
        for (int i = 0; events != null && i < events.length(); i++) {
            names.add(events.getJSONObject(i).optString("eventName"));
        }
        return names;
    }

    private int count(PreferenceKey queue, String eventName) throws Exception {
        int n = 0;
        for (String name : queued(queue)) {
            n += name.equals(eventName) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void eventsAreQueuedByPolicyAndUploadedInABatch() throws Exception {
        Map<String, Object> install = new HashMap<>();
        install.put(MetricsTracker.EventParam.referer.toString(), "store");
        // A first-time event goes out at once under its own policy.
        tracker.trackEventWithProperties(MetricsTracker.EventType.FREEWAY_INSTALL, install);
        waitFor(() -> sent() >= 1 && count(PreferenceKey.IMMEDIATE_EVENTS, "FREEWAY_INSTALL") == 0);

        tracker.dispatchEvents(MetricsTracker.EventType.FREEWAY_LAUNCH);
        waitFor(() -> sent() >= 2 && count(PreferenceKey.TIMER_BASED_EVENTS, "FREEWAY_LAUNCH") == 0);
        // Repeated timer and accumulate events wait for the periodic flush.
        tracker.dispatchEvents(MetricsTracker.EventType.FREEWAY_LAUNCH);
        tracker.dispatchEvents(MetricsTracker.EventType.FREEWAY_LAUNCH);
        tracker.dispatchEvents(MetricsTracker.EventType.FREEWAY_SESSION_TIME);
        waitFor(() -> sent() >= 3 && count(PreferenceKey.ACCUMULATE_EVENTS, "FREEWAY_SESSION_TIME") == 0);
        tracker.dispatchEvents(MetricsTracker.EventType.FREEWAY_SESSION_TIME);
        assertEquals(2, count(PreferenceKey.TIMER_BASED_EVENTS, "FREEWAY_LAUNCH"));
        assertEquals(1, count(PreferenceKey.ACCUMULATE_EVENTS, "FREEWAY_SESSION_TIME"));
        int beforeFlush = sent();

        // The first onStart flushes the immediate and timer queues; the accumulate window only
        // starts.
        tracker.resetTimers();
        tracker.onStart();
        waitFor(() -> sent() >= beforeFlush + 2 && count(PreferenceKey.TIMER_BASED_EVENTS, "FREEWAY_LAUNCH") == 0);
        assertEquals(1, count(PreferenceKey.ACCUMULATE_EVENTS, "FREEWAY_SESSION_TIME"));
    }

    @Test
    public void failedUploadIsQueuedAgainAndSentLater() throws Exception {
        StubServer.stop();
        tracker.dispatchEvents(MetricsTracker.EventType.APP_VERSION);
        waitFor(() -> count(PreferenceKey.IMMEDIATE_EVENTS, "APP_VERSION") == 1);

        TestModules.startServer();
        before = 0;
        // The failing upload may still be on its way back to the queue: flush while it waits there.
        waitFor(() -> {
            if (count(PreferenceKey.IMMEDIATE_EVENTS, "APP_VERSION") == 1) {
                tracker.uploadEventsToServer(TrackingOptions.SendPolicy.ImmediateEvents);
            }
            return sent() >= 1 && count(PreferenceKey.IMMEDIATE_EVENTS, "APP_VERSION") == 0;
        });
    }

    @Test
    public void errorReportCarriesTheStringIdBothTextsAndTheCause() throws Exception {
        // With the server away the event stays queued (or comes back after the failed upload).
        StubServer.stop();
        ErrorReporter.getInstance().reportError(R.string.service_null_message,
                R.string.error_cause_purchase_service_null_crash, "binder gone");
        waitFor(() -> count(PreferenceKey.IMMEDIATE_EVENTS, "ERROR") == 1);

        JSONArray events = new JSONObject(prefs.getString(PreferenceKey.IMMEDIATE_EVENTS, true)).getJSONArray("Freeway");
        JSONObject error = null;
        for (int i = 0; i < events.length(); i++) {
            if ("ERROR".equals(events.getJSONObject(i).optString("eventName"))) {
                error = events.getJSONObject(i);
            }
        }
        assertEquals(MetricsTracker.EventType.ERROR.getCode(), error.getInt("event"));
        assertEquals("service_null_message", error.getString("string_id"));
        assertEquals("The purchase service is not available. Please try again.", error.getString("error_english"));
        assertEquals("Purchase service was null: binder gone", error.getString("cause"));
    }
}
