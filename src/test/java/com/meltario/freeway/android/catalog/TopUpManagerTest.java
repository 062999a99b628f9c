package com.meltario.freeway.android.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static com.meltario.freeway.android.amounts.AmountFilterTest.values;

import com.d.core.util.Injector;
import com.meltario.freeway.android.PreferenceStore;
import com.meltario.freeway.android.PreferenceStore.PreferenceKey;
import com.meltario.freeway.android.TestModules;
import com.meltario.freeway.android.amounts.AmountFilter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TopUpManagerTest {

    /** Per operator and wallet, the denominations inside the ranges and the max top-up, sorted by amount. */
    @Test
    public void loadsDenominationsPerOperatorAndWallet() throws Exception {
        TestModules.bind();
        PreferenceStore prefs = Injector.get(PreferenceStore.class);
        prefs.putString(PreferenceKey.MIN_TOPUP, "1", true);
        prefs.putString(PreferenceKey.MAX_TOPUP, "8", true);
        JSONObject answer = new JSONObject("{\"operators\": [{\"id\": \"3006\", \"name\": \"Demo Mobile\", \"type\": 1}],"
                + " \"topups\": [{\"3006\": {"
                + "\"airtime\": {\"denominations\": [{\"amount\": 1, \"code\": \"DM1\", \"name\": \"Airtime 1\", \"data\": 0},"
                + " {\"amount\": 10, \"code\": \"DM10\", \"name\": \"Airtime 10\", \"data\": 0}], \"ranges\": [{\"min\": 1, \"max\": 50, \"step\": 1}]},"
                + "\"data\": {\"denominations\": [{\"amount\": 5, \"code\": \"DMD5\", \"name\": \"2 GB\", \"data\": 2147483648},"
                + " {\"amount\": 2, \"code\": \"DMD2\", \"name\": \"500 MB\", \"data\": 524288000}], \"ranges\": [{\"min\": 1, \"max\": 50, \"step\": 1}]}}}]}");

        TopUpManager manager = new TopUpManager();
        manager.load(answer);

        assertEquals("Demo Mobile", manager.getOperators().get(0).getName());
        List<AmountFilter.AmountItem> items = manager.getDenominations("3006");
        assertEquals(List.of(1.0, 2.0, 5.0), values(items));
        assertEquals("DMD2", items.get(1).getCode());
        assertEquals("data", manager.findKeyByAmount("3006", 5.0));
        assertNull(manager.findKeyByAmount("3006", 10.0));

        // Without "topups" the whole answer is one plain list, under the empty operator id.
        manager.load(new JSONObject("{\"denominations\": [1, 5, 20], \"ranges\": [{\"min\": 1, \"max\": 50, \"step\": 1}]}"));
        assertEquals(List.of(1.0, 5.0), values(manager.getDenominations("")));
    }
}
