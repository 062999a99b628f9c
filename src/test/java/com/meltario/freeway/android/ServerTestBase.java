package com.meltario.freeway.android;

import android.net.ConnectivityManager;

import com.d.core.util.Injector;
import com.d.core.util.Observables;
import com.meltario.freeway.android.CatalogManager.CatalogState;
import com.meltario.freeway.android.PreferenceStore.PreferenceKey;
import com.meltario.smb.BackgroundTestSupport;
import com.meltario.stubs.server.StubServer;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * A started app, signed in at the stand-in server on mobile data, the operator type told by the
 * SDK's answer at the stand-in for the device's SIM.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreewayApplication.class)
public abstract class ServerTestBase {

    protected PreferenceStore prefs;
    protected CatalogManager catalog;
    /** The SIM: Demo Mobile, a sponsored operator, unless a test names another. */
    protected String sim = "310410";

    /** Sign-in as the app stores it, then the SDK started as the background service starts it for US users. */
    protected void signedIn(String countryCode, String phone) throws Exception {
        BackgroundTestSupport.startServer();
        BackgroundTestSupport.device(ConnectivityManager.TYPE_MOBILE, sim);
        prefs = Injector.get(PreferenceStore.class);
        prefs.putString(PreferenceKey.PHONE_NUMBER, phone, true);
        BackgroundTestSupport.signIn(countryCode, phone);
        Injector.get(FreewaySdkManager.class).initializeSdk(null);
        AppTestSupport.await(() -> !"NOT_SUPPORTED".equals(prefs.getString(PreferenceKey.OPERATOR_TYPE, true)));
        // The operator's answer sends the metadata, whose answer fetches the catalogue: the
        // catalogue is loaded once more, so none with older values lands during the test.
        catalog = Injector.get(CatalogManager.class);
        loadCatalogue();
    }

    /** Fetches the whole catalogue again and waits until it is published; the states published from then on. */
    protected List<CatalogState> loadCatalogue() throws Exception {
        final List<CatalogState> states = new ArrayList<>();
        catalog.stateHolder.addObserver(new Observables.ValueObserver<CatalogState>() {
            @Override
            public void onChange(Observables.Value<CatalogState> value, Object... arguments) {
                states.add(value.getValue());
            }
        });
        catalog.resetCatalog();
        catalog.refreshNow();
        AppTestSupport.await(() -> states.contains(CatalogState.AVAILABLE)
                && prefs.getString(PreferenceKey.LAST_CATALOG_UPDATE_TIME, true) != null);
        return states;
    }

    @After
    public void stopServer() {
        StubServer.stop();
    }
}
