package com.meltario.freeway.android.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.d.core.app.ContextApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PurchaseHandlerTest {

    private final List<String> results = new ArrayList<>();
    private PurchaseHandler handler;

    @Before
    public void setUp() {
        ContextApplication.setContext(RuntimeEnvironment.getApplication());
        handler = new PurchaseHandler();
    }

    /** Runs the main looper until the worker threads of the helper have posted their answers. */
    private void settle(int expectedResults) throws InterruptedException {
        for (int i = 0; i < 2000 && results.size() < expectedResults; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private void initialize() throws InterruptedException {
        handler.initialize(RuntimeEnvironment.getApplication(), (success, message) -> results.add("init " + success));
        settle(results.size() + 1);
    }

    @Test
    public void purchaseAttemptEndsUnpaid() throws Exception {
        handler.addPurchaseListener((success, message, purchase, errorCode) ->
                results.add("purchase " + success + " " + (purchase == null) + " " + errorCode));
        initialize();
        assertTrue(handler.isReady());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        handler.launchPurchaseFlowWithoutSkus(activity, "weekly_pass", true, null);
        settle(2);

        // Billing unavailable (3), never "already owned" (7), which the screen would verify as paid.
        assertEquals(List.of("init true", "purchase false true 3"), results);
        handler.endPurchaseFlow();
    }

    @Test
    public void inventoryIsEmptySoNothingCanBeConsumed() throws Exception {
        handler.addInventoryListener((success, message) -> results.add("inventory " + success));
        handler.addConsumeListener((success, message, purchase) -> results.add("consume " + success + " " + message));
        initialize();

        handler.queryInventory();
        settle(2);
        assertEquals("inventory true", results.get(1));
        assertNull(handler.getPurchase("weekly_pass"));

        handler.consumePurchase("weekly_pass");
        settle(3);
        assertEquals("consume false No product found for this product id", results.get(2));
    }

    @Test
    public void purchaseBeforeSetupFailsAndDisposeCountsReferences() throws Exception {
        handler.addPurchaseListener((success, message, purchase, errorCode) -> results.add(message + " " + errorCode));
        handler.launchPurchaseFlowWithoutSkus(null, "weekly_pass", false, null);
        settle(1);
        assertEquals("mHelper object is null -1", results.get(0));

        initialize();
        initialize();
        handler.dispose();
        assertTrue(handler.isReady());
        handler.dispose();
        assertFalse(handler.isReady());
    }
}
