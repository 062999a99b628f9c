package com.meltario.freeway.android;

import com.d.core.util.Injector;
import com.d.core.util.Observables;
import com.meltario.freeway.android.CatalogManager.CatalogState;
import com.meltario.freeway.android.PreferenceStore.PreferenceKey;
import com.meltario.stubs.server.StubServer;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** A started app, signed in at the stand-in server on a sponsored operator. */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreewayApplication.class)
public abstract class ServerTestBase {

    protected PreferenceStore prefs;
    protected CatalogManager catalog;

    protected void signedIn(String countryCode, String phone) throws Exception {
        TestModules.startServer();
        AppTestSupport.signIn(countryCode, phone);
        prefs = Injector.get(PreferenceStore.class);
        prefs.putInt(PreferenceKey.OPERATOR_ID_TO_CONTROL_CATALOG, 3006, true);
        prefs.putString(PreferenceKey.OPERATOR_TYPE, "SPONSORED", true);
        catalog = Injector.get(CatalogManager.class);
    }

    /** Fetches the catalogue and waits until it is published; the states published from then on. */
    protected List<CatalogState> loadCatalogue() throws Exception {
        final List<CatalogState> states = new ArrayList<>();
        catalog.stateHolder.addObserver(new Observables.Observer2<CatalogState>() {
            @Override
            public void onChange(Observables.Value<CatalogState> value, Object... arguments) {
                states.add(value.getValue());
            }
        });
        catalog.refreshNow();
        AppTestSupport.await(() -> states.contains(CatalogState.AVAILABLE));
        return states;
    }

    @After
    public void stopServer() {
        StubServer.stop();
    }
}
