package com.meltario.freeway.android.events;

import static org.junit.Assert.assertEquals;

import com.d.core.util.Injector;
import com.meltario.freeway.android.ConfigParams;
import com.meltario.freeway.android.PreferenceStore;
import com.meltario.freeway.android.PreferenceStore.PreferenceKey;
import com.meltario.freeway.android.TestModules;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchEventTrackerTest {

    private static List<String> searchTexts() throws Exception {
        List<String> texts = new ArrayList<>();
        String stored = Injector.get(PreferenceStore.class).getString(PreferenceKey.TIMER_BASED_EVENTS, true);
        JSONArray events = stored == null ? new JSONArray() : new JSONObject(stored).optJSONArray("Freeway");
        for (int i = 0; events != null && i < events.length(); i++) {
            if ("SEARCH".equals(events.getJSONObject(i).optString("eventName"))) {
                texts.add(events.getJSONObject(i).optString("text"));
            }
        }
        return texts;
    }

    /** One SEARCH event per settled query: growing a query sends nothing, a new query or clearing sends the last one. */
    @Test
    public void sendsOneEventPerSettledQuery() throws Exception {
        TestModules.bind();
        Injector.get(ConfigParams.class).updateParams(new JSONObject().put("isFreewayEventEnabled", "true"));
        TestModules.pointAtClosedPort();
        SearchEventTracker search = SearchEventTracker.getInstance();

        search.onSearchQueryChanged("sh", 0);
        search.onSearchQueryChanged("sho", 0);
        search.onSearchQueryChanged("shoes", 0);
        assertEquals(List.of(), searchTexts());

        search.onSearchQueryChanged("boots", 0);
        search.onCampaignClicked(7);
        TestModules.waitFor(() -> searchTexts().equals(List.of("shoes")));

        search.clearSearch();
        TestModules.waitFor(() -> searchTexts().equals(List.of("shoes", "boots")));
    }
}
