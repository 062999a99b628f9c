package com.meltario.freeway.android;

import static org.junit.Assert.assertEquals;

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
        // The catalogue loaded at sign-in brought the top-up limits and asked for the denominations.
        TopUpDenominationManager manager = Injector.get(TopUpDenominationManager.class);
        AppTestSupport.await(() -> !manager.getDenominations().isEmpty());
    }
}
