package com.meltario.freeway.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.d.core.util.Injector;
import com.d.core.util.Observables;
import com.meltario.freeway.android.CatalogManager.CatalogState;
import com.meltario.freeway.android.PreferenceStore.PreferenceKey;
import com.meltario.stubs.server.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = FreewayApplication.class)
public class CatalogManagerTest {

    @After
    public void stopServer() {
        StubServer.stop();
    }

    @Test
    public void refreshLoadsSavesAndPublishesTheCatalogue() throws Exception {
        AppTestSupport.startServer();
        AppTestSupport.signIn("1", "5550001");
        PreferenceStore prefs = Injector.get(PreferenceStore.class);
        prefs.putInt(PreferenceKey.OPERATOR_ID_TO_CONTROL_CATALOG, 3006, true);
        prefs.putString(PreferenceKey.OPERATOR_TYPE, "SPONSORED", true);

        CatalogManager catalog = Injector.get(CatalogManager.class);
        final List<CatalogState> states = new ArrayList<>();
        catalog.stateHolder.addObserver(new Observables.Observer2<CatalogState>() {
            @Override
            public void onChange(Observables.Value<CatalogState> value, Object... arguments) {
                states.add(value.getValue());
            }
        });

        catalog.refreshNow();
        AppTestSupport.await(() -> states.contains(CatalogState.AVAILABLE));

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
