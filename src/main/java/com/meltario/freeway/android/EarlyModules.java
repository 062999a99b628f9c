/*
 * Injector module that binds the preference store, built from the application context, plus the
 * config parameters and the catalogue request factory. Other classes here read PreferenceStore and
 * ConfigParams back from the injector.
 */
package com.meltario.freeway.android;

import com.d.core.util.Injector;
import com.meltario.freeway.android.catalog.WebApiRequests;

class EarlyModules extends Injector.Module<Injector.Component> {

    final BaseFreewayApplication application;

    EarlyModules(BaseFreewayApplication application) {
        this.application = application;
    }

    @Override
    protected void configure() {

        // Preferences
        addBinding(PreferenceStore.class, new PreferenceStore(application.getApplicationContext()), null);
        addBinding(ConfigParams.class, new ConfigParams(), null);

        // Catalogue
        addBinding(WebApiRequests.RequestService.class, new CatalogueRequestFactory(), null);
    }
}
