package com.meltario.freeway.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.meltario.freeway.android.CatalogManager.CatalogState;
import com.meltario.freeway.android.PreferenceStore.PreferenceKey;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

public class CatalogManagerTest extends ServerTestBase {

    @Test
    public void refreshLoadsSavesAndPublishesTheCatalogue() throws Exception {
        signedIn("1", "5550001");
        List<CatalogState> states = loadCatalogue();

        assertFalse(catalog.getAllCampaigns().isEmpty());
        assertNotNull(catalog.findCampaignByIdAny(201));
        assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath("campaign.dat").exists());
        assertNotNull(prefs.getString(PreferenceKey.LAST_CATALOG_UPDATE_TIME, true));

        // Nothing changed at the server since: it answers 304 and the state says so.
        catalog.refreshNow();
        AppTestSupport.await(() -> states.get(states.size() - 1) == CatalogState.NO_CHANGE);
        assertEquals(CatalogState.NO_CHANGE, catalog.stateHolder.getValue());
    }
}
