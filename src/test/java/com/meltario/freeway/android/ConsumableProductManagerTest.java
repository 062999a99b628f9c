package com.meltario.freeway.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.d.core.util.Injector;
import com.meltario.freeway.android.PreferenceStore.PreferenceKey;
import com.meltario.freeway.android.billing.PurchaseHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = FreewayApplication.class)
public class ConsumableProductManagerTest {

    @Test
    public void anUnconsumedProductStaysQueuedForTheNextRun() throws Exception {
        PreferenceStore prefs = Injector.get(PreferenceStore.class);
        ConsumableProductManager consumables = Injector.get(ConsumableProductManager.class);

        consumables.queueConsumeId("data_pack_1");
        consumables.queueConsumeId("data_pack_1");
        assertEquals("data_pack_1", prefs.getString(PreferenceKey.CONSUMABLE_PRODUCT_IDS, true));

        final boolean[] attempted = new boolean[1];
        Injector.get(PurchaseHandler.class).addConsumeListener((result, message, purchase) -> attempted[0] = true);
        consumables.startConsumeTimer(0);
        AppTestSupport.await(() -> attempted[0] && !consumables.consuming);

        // The store holds no such purchase (billing answers unpaid): the id waits for the next tick.
        assertEquals("data_pack_1", prefs.getString(PreferenceKey.CONSUMABLE_PRODUCT_IDS, true));
        assertNotNull(consumables.consumeTimer);
        assertFalse(consumables.consumeTimer.isCancelled());
    }
}
