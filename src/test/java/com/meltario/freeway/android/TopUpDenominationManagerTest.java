package com.meltario.freeway.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.d.core.util.Injector;
import com.meltario.freeway.android.PreferenceStore.PreferenceKey;

import org.junit.Test;

public class TopUpDenominationManagerTest extends ServerTestBase {

    @Test
    public void aNonSponsoredUserGetsTheTopUpOperators() throws Exception {
        // Other Mobile's SIM: the SDK finds the operator not sponsored.
        sim = "21407";
        signedIn("1", "5550007");
        assertEquals("NON_SPONSORED", prefs.getString(PreferenceKey.OPERATOR_TYPE, true));
        TopUpDenominationManager manager = Injector.get(TopUpDenominationManager.class);
        final Boolean[] loaded = new Boolean[1];
        manager.setListener(success -> loaded[0] = success);

        // The catalogue brings the top-up limits and asks for the denominations (refreshIfNeeded).
        loadCatalogue();
        AppTestSupport.await(() -> loaded[0] != null);

        assertTrue(loaded[0]);
        assertFalse(manager.getDenominations().isEmpty());
    }
}
