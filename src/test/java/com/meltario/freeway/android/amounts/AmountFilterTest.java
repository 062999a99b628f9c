package com.meltario.freeway.android.amounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AmountFilterTest {

    /** The amounts of the items, in order. */
    public static List<Double> values(List<AmountFilter.AmountItem> items) {
        List<Double> values = new ArrayList<>();
        for (AmountFilter.AmountItem item : items) {
            values.add(item.getValue());
        }
        return values;
    }

    /** Plain amounts inside each range's min and max, walked with the range's index step and capped by the spend limit. */
    @Test
    public void rangesPickAmountsByStepAndCapAtTheSpendLimit() throws Exception {
        JSONArray amounts = new JSONArray("[5, 10, 20, 50, 100]");
        JSONArray ranges = new JSONArray("[{\"min\": 10, \"max\": 100, \"step\": 1}]");

        assertEquals(List.of(10.0, 20.0, 50.0), values(new AmountFilter().filter(amounts, ranges, 0, 0, 50)));
        assertEquals(List.of(10.0, 20.0, 50.0, 100.0), values(new AmountFilter().filter(amounts, ranges, 0, 0, -1)));
        JSONArray everyOther = new JSONArray("[{\"min\": 0, \"max\": 100, \"step\": 2}]");
        assertEquals(List.of(5.0, 20.0, 100.0), values(new AmountFilter().filter(amounts, everyOther, 0, 0, -1)));
    }

    /** Without ranges every denomination up to the spend limit is offered, the last one included. */
    @Test
    public void withoutRangesEveryAmountUpToTheLimitIsOffered() throws Exception {
        JSONArray amounts = new JSONArray("[10, 20, 50]");

        assertEquals(List.of(10.0, 20.0, 50.0), values(new AmountFilter().filter(amounts, null, 0, 0, 50)));
        assertEquals(List.of(10.0, 20.0), values(new AmountFilter().filter(amounts, new JSONArray(), 0, 0, 30)));
    }

    /** A spend limit of -1 sets no cap, without ranges as with them. */
    @Test
    public void withoutRangesAndWithoutASpendLimitEveryAmountIsOffered() throws Exception {
        assertEquals(List.of(10.0, 20.0, 50.0), values(new AmountFilter().filter(new JSONArray("[10, 20, 50]"), null, 0, 0, -1)));
        JSONArray detailed = new JSONArray("[{\"amount\": 10}, {\"amount\": 30}]");
        assertEquals(List.of(10.0, 30.0), values(new AmountFilter().filter(detailed, null, 0, 2, -1)));
    }

    /** Detailed denominations carry code, name and data only for bill type 1. */
    @Test
    public void detailedDenominationsKeepCodeNameAndDataForBillTypeOne() throws Exception {
        JSONArray amounts = new JSONArray("[{\"amount\": 10, \"code\": \"L10\", \"name\": \"Load 10\", \"data\": 1024},"
                + "{\"amount\": 30, \"code\": \"L30\", \"name\": \"Load 30\", \"data\": 4096}]");

        List<AmountFilter.AmountItem> billed = new AmountFilter().filter(amounts, null, 0, 1, 100);
        assertEquals(List.of(10.0, 30.0), values(billed));
        assertEquals("L30", billed.get(1).getCode());
        assertEquals("Load 30", billed.get(1).getName());
        assertEquals(4096L, billed.get(1).getData());

        List<AmountFilter.AmountItem> plain = new AmountFilter().filter(amounts, null, 0, 2, 100);
        assertNull(plain.get(0).getCode());
        assertEquals(0L, plain.get(0).getData());
    }

    @Test
    public void emptyOrMissingAmountsGiveNothing() throws Exception {
        assertTrue(new AmountFilter().filter(new JSONArray(), new JSONArray("[{\"min\": 0, \"max\": 9, \"step\": 1}]"), 0, 0, -1).isEmpty());
        assertTrue(new AmountFilter().filter(null, null, 0, 0, 100).isEmpty());
    }
}
