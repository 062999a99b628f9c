/*
 * Injector module that binds one shared instance each of the running-process timer, the catalog
 * listener and the apps-offer notification manager. Each is built when configure runs, the timer
 * and manager from ContextApplication's static context.
 */
package com.meltario.freeway.android;

import com.d.core.app.ContextApplication;
import com.d.core.util.Injector;
import com.meltario.smb.backgroundtask.AppsOfferNotificationManager;
import com.meltario.smb.backgroundtask.RunningProcessTimer;

class BackgroundModules extends Injector.Module<Injector.Component> {

    final BaseFreewayApplication application;

    BackgroundModules(BaseFreewayApplication application) {
        this.application = application;
    }

    @Override
    protected void configure() {

        // Catalogue
        addBinding(RunningProcessTimer.class, new RunningProcessTimer(ContextApplication.getContext()), null);
        // CatalogParser is bound under the listener interface, so lookups must use
        // CatalogProvider.CatalogListener.class, not CatalogParser.class.
        addBinding(CatalogProvider.CatalogListener.class, new CatalogParser(), null);

        addBinding(AppsOfferNotificationManager.class, new AppsOfferNotificationManager(ContextApplication.getContext()), null);
    }
}
